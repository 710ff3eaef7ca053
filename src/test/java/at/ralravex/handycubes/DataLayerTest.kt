/*
 * Checks the local data layer in one test. The database is named after Session.user, and objects
 * and settings saved through the app read back. A setting saved twice under one key keeps the
 * later value, and a reloaded enumeration keeps its value when saved again. A user thread opens
 * the database of the user it works for, and an existing version 1 database is upgraded so the
 * error log can be written to it.
 */
package at.ralravex.handycubes

import android.database.sqlite.SQLiteDatabase
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.utils.userThread
import org.junit.Assert.assertEquals
import org.junit.Test

class DataLayerTest : AppTest() {
    @Test fun savesAndReloadsInTheUsersDatabase() {
        Session.user = "hans.huber"
        assertEquals("hans.huber", app.database.databaseName)
        val project = Project(4711, 0, "uid-1", "Baustelle Linz", "P-01", "Kunde")
        project.save(app)
        // The stored object is found through the RefID the local database gave to ID 4711.
        val stored = BaseObject.getBaseObjectByRefID(app, BaseObject.getRefID(app, 4711))
        assertEquals("Baustelle Linz", stored.label)
        assertEquals("RalraVex.Data.Pms.Project", stored.type)
        assertEquals("P-01", Project.getProjectByRefid(app, stored.refID).Code)
        app.settingsRepository.save(Settings("url", "http://a"))
        app.settingsRepository.save(Settings("url", "http://b"))
        assertEquals("http://b", getSettingsRepository(app).getValue("url", ""))

        // An entry read back keeps its value when it is saved again.
        Enumeration(4800, 0, "uid-2", "Kommen", "StampType").apply { value = "1"; save(app) }
        Enumeration.getAllEnumerations(app, "StampType").single().save(app)
        assertEquals("1", Enumeration.getAllEnumerations(app, "StampType").single().value)

        // A thread working for another user opens that user's database, whatever its name.
        var names = listOf<String>()
        userThread(user = "erika.musterfrau", wait = true) { names += app.database.databaseName }
        // Without a user argument, the thread stays with the session's user, whatever the thread
        // is named.
        userThread(name = "loadFirstPage", wait = true) { names += app.database.databaseName }
        assertEquals(listOf("erika.musterfrau", "hans.huber"), names)

        // A database of version 1 gets the error log table.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("alt").apply { parentFile!!.mkdirs() }, null).apply { version = 1; close() }
        Session.user = "alt"
        RemoteLog().apply { errorKey = "Test"; text = "alt" }.save(app)
        assertEquals("alt", RemoteLog.getAllErrors(app).single().text)
    }
}
