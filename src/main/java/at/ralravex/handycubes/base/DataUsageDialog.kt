/*
 * Singleton configurator giving an alert its title and a yes button bound to DismissDialogAction.
 */
package at.ralravex.handycubes.base

import org.jetbrains.anko.AlertBuilder

object DataUsageDialog : ((AlertBuilder<*>) -> Unit) {

    override fun invoke(alert: AlertBuilder<*>) {

        alert.setTitle("Datenverbrauch")
        alert.positiveButton(android.R.string.yes,DismissDialogAction())
    }

}
