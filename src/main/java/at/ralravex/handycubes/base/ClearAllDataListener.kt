package at.ralravex.handycubes.base

import android.content.Context
import android.view.View

import org.jetbrains.anko.alert

class ClearAllDataListener(val menu: BaseStartListener) : View.OnClickListener
{
    override fun onClick(v: View) {

        // The user must confirm first because the wipe cannot be undone.
        menu.base.alert("""Möchten sie alle Daten inkl. der Datenbanken löschen?""".trimMargin()){
            title = "Warnung!"
            positiveButton(android.R.string.yes)
            {
                dialog ->
                dialog.dismiss()

                    // wipes all app data of this package, as the login's developer menu does
                    try {
                        // This deletes preferences and databases and stops the app process, so
                        // nothing after it can be relied on.
                        (menu.base.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager).clearApplicationUserData()
                    } catch (e: Exception) {
                        // If it fails, the failure is logged remotely and the app keeps running.
                        RemoteLog.error(menu.base,"handyCubes/developermenu/cleardata","Fehler beim AppdDaten löschen",e)
                    }



            }
            negativeButton(android.R.string.no)
            {
                dialog ->
                dialog.dismiss()
            }
        }.show()
    }

}
