/*
 * Handles a tap on the dotdotdotText view of an opened email by loading the parent message and
 * showing it in the expandOrigin layout. The tap listener is removed first, so further taps start
 * no parallel loads, and it is set again only when loading throws. The fetch runs in a GlobalScope
 * coroutine, and the parsed EmailObject goes to OriginRunnable on the UI thread.
 */
package at.ralravex.handycubes.email

import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.TextView
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.utils.hideKeyboard
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.cachapa.expandablelayout.ExpandableLayout

internal class OriginClickListener(val build: Build) : View.OnClickListener {

    override fun onClick(view: View) {
        build.findViewById<TextView>(R.id.dotdotdotText).setOnClickListener(null)

        hideKeyboard(view, build)
        build.findViewById<ExpandableLayout>(R.id.expandOrigin).expand()

        val loading = build.findViewById<ConstraintLayout>(R.id.loading)
        loading.visibility = View.VISIBLE
        GlobalScope.launch {
            try {
                val origin = EmailObject()
                val data = Khttp.getDataObject(build, getDataObjectforEmail(build.email.eMailMessageParentID))
                // When getDataObject returns null, the unfilled EmailObject is still passed to
                // OriginRunnable.
                data?.let { origin.parseEmailFromJson(build, data) }
                build.runOnUiThread(OriginRunnable(this@OriginClickListener, origin))
                // The view is looked up from the coroutine, and only the visibility change is
                // posted to the UI thread.
                val loading = build.findViewById<ConstraintLayout>(R.id.loading)
                build.runOnUiThread { loading.visibility = View.INVISIBLE }
            } catch (ex: Exception) {
                RemoteLog.error(build, "Email.Build.onclicklistener", "error while loading origin message", ex)
                // A further tap tries again.
                build.runOnUiThread { build.findViewById<TextView>(R.id.dotdotdotText).setOnClickListener(this@OriginClickListener) }
            }
        }
        // hide the loading indicator after five seconds in any case
        Handler().postDelayed({
            // This runs through a Handler created in onClick on the UI thread and does not depend
            // on the coroutine, so it can fire before or after the load finishes.
            val loading = build.findViewById<ConstraintLayout>(R.id.loading)
            loading.visibility = View.INVISIBLE
        }, 5000)
    }
}
