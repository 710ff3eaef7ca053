package at.ralravex.handycubes

import at.ralravex.handycubes.base.Session
import org.junit.Assert.assertEquals
import org.junit.Test

class DataLayerTest : AppTest() {
    @Test fun savesAndReloadsInTheUsersDatabase() {
        Session.user = "hans.huber"
        assertEquals("hans.huber", app.database.databaseName)
        val project = Project(4711, 0, "uid-1", "Baustelle Linz", "P-01", "Kunde")
        project.save(app)
        val stored = BaseObject.getBaseObjectByRefID(app, BaseObject.getRefID(app, 4711))
        assertEquals("Baustelle Linz", stored.label)
        assertEquals("RalraVex.Data.Pms.Project", stored.type)
        assertEquals("P-01", Project.getProjectByRefid(app, stored.refID).Code)
        app.settingsRepository.save(Settings("url", "http://a"))
        app.settingsRepository.save(Settings("url", "http://b"))
        assertEquals("http://b", getSettingsRepository(app).getValue("url", ""))
    }
}
