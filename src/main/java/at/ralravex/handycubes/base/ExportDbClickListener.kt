/*
 * Shows a yes/no warning dialog on click. On yes, it copies the database's directory into an
 * "exportdb" folder under the app's external files. If the database file exists, it wraps that
 * file in a Document and sends it as JSON through Khttp.
 */
package at.ralravex.handycubes.base

import android.view.View
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.getDatabase
import at.ralravex.handycubes.utils.toast
import org.jetbrains.anko.alert
import org.jetbrains.anko.noButton
import org.jetbrains.anko.yesButton
import java.io.File

internal class ExportDbClickListener(private val base: Base) : View.OnClickListener {
    override fun onClick(v: View?) {
        base.alert("Möchten sie die Datenbank exportieren und verschlüsselt an Musterfirma senden?".trimMargin()) {
            title = "Warnung!"
            yesButton {
                it.dismiss()
                try {
                    // This directory check guards both the local copy and the upload. With
                    // overwrite set to true, any earlier exportdb copy is replaced.
                    if (base.getDatabasePath(base.getDatabase().databaseName).parentFile.exists()) {
                        base.getDatabasePath(base.getDatabase().databaseName).parentFile.copyRecursively(File(base.getExternalFilesDir(null), "exportdb"), true)
                        val file = base.getDatabasePath(base.getDatabase().databaseName)

                        // Only a regular file is uploaded, yet the directory copy above has
                        // already run.
                        if (file.isFile) {
                            val doc = Document()
                            doc.file = file
                            // The filename includes the current Session.user.
                            doc.filename = "DB_" + Session.user + ".db3"
                            doc.extension = ".db3"
                            doc.reverseConnectedObjects.add(Document().apply { ID = 26858463L })
                            doc.extension = ".db3"
                            Khttp.sendObject(base, doc.toJson())
                        }
                    } else {
                        base.toast("Keine Datenbanken gefunden!")
                    }
                } catch (ex: Exception) {
                    // Any exception from copying or sending is logged remotely, and the user gets
                    // no message.
                    RemoteLog.error(base, "BASE.exportDB", "error on DB export", ex)
                }

            }
            noButton { it.dismiss() }
        }.show()
    }
}
