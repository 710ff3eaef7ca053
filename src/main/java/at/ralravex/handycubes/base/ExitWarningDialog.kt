/*
 * Configures a confirmation alert for leaving the session. Yes dismisses it and, unless
 * project_overview.threadrunning is true, finishes the base activity and opens Login without
 * staying logged in. No only dismisses. While that flag is true, yes just closes the dialog and
 * the user stays.
 */
package at.ralravex.handycubes.base

import android.content.Intent

import at.ralravex.handycubes.Login
import at.ralravex.handycubes.diary.project_overview

import org.jetbrains.anko.AlertBuilder

class ExitWarningDialog(val menu: BaseStartListener) : ((AlertBuilder<*>) -> Unit) {


    override fun invoke(alert: AlertBuilder<*>) {
        alert.setTitle("Achtung!")

        alert.positiveButton(android.R.string.yes)
        {

            dialog ->

            dialog.dismiss()
            // only log out when no background sync is running
            if (project_overview.threadrunning==false) {
                // Records the current user as the last database name before the activity finishes.
                Session.lastDatabaseName = Session.user
                menu.base.finish()
                val intent = Intent(alert.ctx, Login::class.java)
                intent.putExtra("stayLogged",false)
                menu.base.startActivity(intent)
            }

        }
        alert.negativeButton(android.R.string.no)
        {

            dialog ->
            dialog.dismiss()
        }
    }
}
