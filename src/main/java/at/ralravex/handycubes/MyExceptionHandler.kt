package at.ralravex.handycubes

import android.app.Activity
import android.os.Looper
import at.ralravex.handycubes.base.RemoteLog
import org.jetbrains.anko.runOnUiThread

/**
 * Installed as a thread's uncaught-exception handler; it reports the crash and then rebuilds the
 * given activity. A crash of the main thread, which can rebuild nothing, goes on to the handler
 * that was installed before this app's own.
 */
class MyExceptionHandler(private val activity: Activity) : Thread.UncaughtExceptionHandler {
    private val previous: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler().let { if (it is MyExceptionHandler) it.previous else it }

    override fun uncaughtException(thread: Thread, ex: Throwable) {
        var stack = ""
        // Formatting problems are swallowed so the crash report is still sent with whatever stack
        // text was built.
        try {
            for (it in ex.stackTrace) {
                // Each frame becomes "[file,class,line,method]", concatenated with no separator.
                stack = stack + "[" + it.fileName + "," + it.className + "," + it.lineNumber + "," + it.methodName + "]"
            }
        } catch (e: Exception) {
        }

        // Only the message is passed on, wrapped in a new Exception; the frames travel as the
        // stack string.
        RemoteLog.error(ExceptionHandler.getInstance().baseContext, "uncaughtException", stack, Exception(ex.message))
        if (thread == Looper.getMainLooper().thread) previous?.uncaughtException(thread, ex)
        else ExceptionHandler.getInstance().baseContext.runOnUiThread { activity.recreate()}
    }
}
