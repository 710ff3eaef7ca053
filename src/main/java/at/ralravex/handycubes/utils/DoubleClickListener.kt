package at.ralravex.handycubes.utils

import android.os.Handler
import android.view.View
import java.util.Timer
import java.util.TimerTask

abstract class DoubleClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        val clickTime = System.currentTimeMillis()
        // A click within 300 ms of the previous one counts as a double click.
        if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
            processDoubleClickEvent(v)
        } else {
            processSingleClickEvent(v)
        }
        // Updated for both kinds, so a third quick click also counts as a double.
        lastClickTime = clickTime
    }

    // region private variables
    internal var lastClickTime: Long = 0
    private var timer: Timer? = null
    private val DELAY: Long = 400
    // endregion private variables

    // region abstract functions
    abstract fun onSingleClick(v: View)
    abstract fun onDoubleClick(v: View)
    // endregion abstract functions

    // region public functions
    fun processSingleClickEvent(v: View) {
        // Created on the calling thread, the UI thread for clicks, so onSingleClick runs there.
        val handler = Handler()
        val mRunnable: Runnable = object : Runnable {
            override fun run() {
                onSingleClick(v = v)
            }
        }

        // posts the single click back to the handler's thread once the delay has passed
        class SingleClickTask : TimerTask() {
            override fun run() {
                handler.post(mRunnable)
            }
        }

        // The single click fires only after 400 ms, which leaves time for a second click to cancel
        // it. Only the latest Timer is kept.
        timer = Timer()
        timer!!.schedule(SingleClickTask(), DELAY)
    }

    fun processDoubleClickEvent(v: View) {
        if (timer != null) {
            // Drops the pending single click so that only onDoubleClick fires.
            timer!!.cancel()
            timer!!.purge()
        }
        onDoubleClick(v = v)
    }
    // endregion public functions

    companion object {
        private var DOUBLE_CLICK_TIME_DELTA: Long = 300 //milliseconds
    }
}
