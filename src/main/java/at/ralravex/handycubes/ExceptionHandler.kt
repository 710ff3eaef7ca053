/*
 * Application subclass that, on start, stores itself in a static slot, builds the shared SyncQue
 * and starts ForgroundService. Its companion then gives context and queue to code that has no
 * Context.
 */
package at.ralravex.handycubes

import android.app.Application
import android.content.Context
import android.content.Intent
import at.ralravex.handycubes.callingService.ForgroundService
import at.ralravex.handycubes.utils.SyncQue

class ExceptionHandler :Application() {

    lateinit var context: Context
    lateinit var syncQue : SyncQue

    override fun onCreate() {
        super.onCreate()

        instance = this
        context = applicationContext

        this.syncQue = SyncQue(this)

        ForgroundService.startService(this, Intent(this, ForgroundService::class.java))
    }


    companion object {
        private var instance: ExceptionHandler? = null

        /**
         * Reading this throws if onCreate has not yet stored the instance.
         */
        val ctx: Context
            get() = instance!!.context

        val syncQue: SyncQue?
            get() {

                if (instance != null) {
                    return instance!!.syncQue
                }

                return null
            }

        /**
         * An instance created here has not run onCreate, so its context and syncQue are still
         * unset.
         */
        fun getInstance(): ExceptionHandler {
            if (instance == null) {
                instance = ExceptionHandler()
            }
            return instance!!
        }
    }
}
