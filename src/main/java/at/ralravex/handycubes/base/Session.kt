/*
 * Keeps process-wide login, user and path state in mutable companion fields that any code can read
 * or overwrite.
 */
package at.ralravex.handycubes.base

import android.content.Context
import at.ralravex.handycubes.ExceptionHandler
import java.io.File

class Session {
    companion object {
        var userId:Long = 0
        var inboxid:Long = 0
        var projectRefID:Long = 0
        var user: String = ""
        var password: String = ""
        var token: String = ""
        var url: String=""
        var emailaccountids: MutableList<Long> = ArrayList()
        /**
         * Read once when the companion is first loaded, so a later reassignment of
         * ExceptionHandler.ctx does not change it.
         */
        val ctx: Context = ExceptionHandler.ctx
        var lastDatabaseName:String = ""
        var thumbNailPath:File = File("")
    }
}
