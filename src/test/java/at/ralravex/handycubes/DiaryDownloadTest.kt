package at.ralravex.handycubes

import android.support.v7.widget.RecyclerView
import at.ralravex.handycubes.diary.project_overview
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DiaryDownloadTest : AppTest() {
    @Test fun firstDownloadFillsLocalDatabase() {
        val overview = next(login()) as project_overview
        waitUntil { getSettingsRepository(app).getValue("firstTimegetObjects", "").isNotEmpty() }
        val projects = Project.getSortedProjects(app, 0)
        assertEquals(server.objects("Project").size, projects.size)
        assertTrue(Enumeration.getAllEnumerations(app, "RalraVex.Data.Crm.TimeRecordStamp.StampType").isNotEmpty())
        assertTrue(CubeUser.getAllUsersWithoutImage(app).size >= 2)
        waitUntil { overview.findViewById<RecyclerView>(R.id.view).adapter!!.itemCount == projects.size }
    }
}
