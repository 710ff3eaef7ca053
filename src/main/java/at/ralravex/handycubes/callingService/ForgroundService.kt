/*
 * Turns the phone's call-state changes into call records: a PhoneStateListener registered in
 * onCreate and removed in onDestroy walks RINGING, OFFHOOK and IDLE. It keeps the previous state
 * in callState and the open record in call. newCall fills a record, and the IDLE step stamps its
 * end and saves it. The companion's instance is set in onCreate and cleared in onDestroy, so
 * toggleService can tell whether the service runs.
 */
package at.ralravex.handycubes.callingService

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.contact.PhoneCallObjekt
import at.ralravex.handycubes.utils.NotificationHelper
import at.ralravex.handycubes.utils.getUnixUTC

/**
 * The call-logging service: while it runs, each phone call of the logged-in user is stored as a
 * PhoneCallObjekt (incoming, outgoing or missed) waiting for sync, and SyncQue uploads it.
 */
class ForgroundService : Service() {
    /**
     * Previous state, read on OFFHOOK to tell an answered incoming call from an outgoing one.
     */
    private var callState = TelephonyManager.CALL_STATE_IDLE
    private var call: PhoneCallObjekt? = null

    private val listener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            when (state) {
                // Ringing opens a Missed record. RINGING→IDLE saves Missed, RINGING→OFFHOOK→IDLE
                // saves Incoming, and IDLE→OFFHOOK→IDLE saves Outgoing.
                TelephonyManager.CALL_STATE_RINGING -> call = newCall(phoneNumber, PhoneCallObjekt.eCallType.Missed)
                TelephonyManager.CALL_STATE_OFFHOOK ->
                    if (callState == TelephonyManager.CALL_STATE_RINGING) call?.CallType = PhoneCallObjekt.eCallType.Incoming
                    else call = newCall(phoneNumber, PhoneCallObjekt.eCallType.Outgoing)
                TelephonyManager.CALL_STATE_IDLE -> call?.let {
                    it.EndTime = getUnixUTC()
                    // With no logged-in user the record is not saved, but call is still cleared.
                    if (Session.user.isNotEmpty()) it.save(this@ForgroundService)
                    call = null
                }
            }
            // Set after the when, so the OFFHOOK branch still sees the prior state.
            callState = state
        }
    }

    private fun newCall(phoneNumber: String?, callType: PhoneCallObjekt.eCallType) = PhoneCallObjekt().apply {
        PhoneNumber = phoneNumber ?: ""
        CallType = callType
        StartTime = getUnixUTC()
        // The user is Caller on outgoing calls and Receiver otherwise. The other party is only
        // PhoneNumber.
        if (callType == PhoneCallObjekt.eCallType.Outgoing) Caller = Session.userId else Receiver = Session.userId
    }

    private val telephony get() = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    override fun onCreate() {
        super.onCreate()
        instance = this
        startForeground(1, NotificationHelper(this).getChannelNotification("handyCubes", "Anrufe werden protokolliert").build())
        telephony.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    override fun onDestroy() {
        telephony.listen(listener, PhoneStateListener.LISTEN_NONE)
        instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** Non-null while the service runs. */
        var instance: ForgroundService? = null

        fun startService(ctx: Context, intent: Intent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent) else ctx.startService(intent)
        }

        /** Switches the service: stops it while it runs, else starts it. */
        fun toggleService(ctx: Context, intent: Intent) {
            // A started service whose onCreate has not run yet still counts as stopped here.
            if (instance == null) startService(ctx, intent) else ctx.stopService(intent)
        }
    }
}
