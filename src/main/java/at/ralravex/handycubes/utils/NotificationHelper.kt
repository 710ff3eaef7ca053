/*
 * Wraps a Context to register the app's notification channel and hand out notification builders
 * bound to it. On API 26 and later the constructor registers the channel through the manager
 * getter. Older versions have no channels, so builders there are made without a channel id.
 * Callers receive an unbuilt Notification.Builder to finish.
 */
package at.ralravex.handycubes.utils

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import at.ralravex.handycubes.R

class NotificationHelper(base:Context?) : ContextWrapper(base) {
    /**
     * Assigned only by the manager getter, so reading this field before manager has been read once
     * throws UninitializedPropertyAccessException.
     */
    lateinit var mManager: NotificationManager

    /**
     * channelId and description are declared above init, so they already hold their values when
     * init calls createChannel; moved below it, they would still be null at that point.
     */
    var channelId:String = "at.ralravex.handycubes"

    val description = "handyCubes"

    init {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createChannel()
        }
    }

    @TargetApi(26)
    fun createChannel() {
        // Each helper construction calls this again; re-creating an existing channel id leaves the
        // user's settings for it in place.
        val notificationChannel = NotificationChannel(channelId, description, NotificationManager.IMPORTANCE_DEFAULT)
        notificationChannel.enableLights(true)
        notificationChannel.enableVibration(true)
        notificationChannel.lightColor = Color.BLUE
        // On a secure lock screen the notification shows with its content hidden.
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        manager.createNotificationChannel(notificationChannel)
    }

    /**
     * Looks up the system service again on every read and stores it in mManager.
     */
    val manager: NotificationManager get() {
        mManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return mManager
    }

    /**
     * Both overloads set title, text and the cube_knob small icon, and this one also sets the
     * PendingIntent fired when the notification is tapped.
     */
    fun getChannelNotification(title: String,message: String,intent: PendingIntent):Notification.Builder {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            return Notification.Builder(this, channelId)
                    .setContentTitle(title).setContentText(message)
                    .setSmallIcon(R.drawable.cube_knob)
                    .setContentIntent(intent)
        } else {
            // Builder constructor used before API 26, which takes no channel id.
            return Notification.Builder(this)
                    .setContentTitle(title).setContentText(message)
                    .setSmallIcon(R.drawable.cube_knob)
                    .setContentIntent(intent)
        }

    }

    /**
     * With no content intent set, tapping the notification starts nothing.
     */
    fun getChannelNotification(title:String,message:String):Notification.Builder {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            return Notification.Builder(this, channelId)
                    .setContentTitle(title).setContentText(message)
                    .setSmallIcon(R.drawable.cube_knob)
        } else {
            return Notification.Builder(this)
                    .setContentTitle(title).setContentText(message)
                    .setSmallIcon(R.drawable.cube_knob)

        }

    }

}
