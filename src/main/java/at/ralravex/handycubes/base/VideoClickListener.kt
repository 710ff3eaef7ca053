/*
 * Opens a fixed video link with ACTION_VIEW, started from the Base activity passed in, so any app
 * that handles the link can show it.
 */
package at.ralravex.handycubes.base

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

class VideoClickListener(private val activity: Base): View.OnClickListener {

    override fun onClick(v: View) {
        val webpage = Uri.parse("https://youtu.be/zasOaqf9y_Q")
        val intent = Intent(Intent.ACTION_VIEW, webpage)
        val parameters = Bundle()
        // The extra is sent as a Bundle and only has an effect if the receiving app reads
        // "new_window".
        parameters.putBoolean("new_window", true)
        intent.putExtras(parameters)
        activity.startActivity(intent)
    }
}
