package at.ralravex.handycubes

import android.app.Activity
import at.ralravex.handycubes.base.RemoteLog
import org.jetbrains.anko.runOnUiThread

/**
 * Installed as a thread's uncaught-exception handler; it reports the crash and then rebuilds the
 * given activity.
 */
class MyExceptionHandler(private val activity: Activity) : Thread.UncaughtExceptionHandler {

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
        ExceptionHandler.getInstance().baseContext.runOnUiThread { activity.recreate()}
    }
}
