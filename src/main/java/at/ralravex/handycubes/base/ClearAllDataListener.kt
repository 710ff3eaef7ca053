package at.ralravex.handycubes.base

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

                    // wipes all app data of this package via the package manager
                    try {
                        val context = menu.base.getApplicationContext()
                        val packageName = context.getPackageName()
                        // pm clear deletes preferences and databases and stops the app process, so
                        // nothing after it can be relied on.
                        Runtime.getRuntime().exec("pm clear " + packageName)
                    } catch (e: Exception) {
                        // If the command cannot be started, the failure is logged remotely and the
                        // app keeps running.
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
