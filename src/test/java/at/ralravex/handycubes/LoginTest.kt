package at.ralravex.handycubes

import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.base.User
import at.ralravex.handycubes.diary.project_overview
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {
    @Test fun onlineLoginStoresUserAndOpensStartScreen() {
        val login = login()
        val next = shadowOf(login).nextStartedActivity
        assertEquals(project_overview::class.java.name, next.component!!.className)
        assertTrue(login.isFinishing)
        assertEquals(listOf("base.login", "base.getUserData"), server.log.map { it.getString("action") })
        assertTrue(User.exists(app, "erika.musterfrau"))
        assertEquals("Musterbau GmbH", User.getCompany(app))
        assertEquals("erika.musterfrau", prefs.getString("username", ""))
        assertEquals(Session.token, prefs.getString("token", ""))
    }

    @Test fun wrongPasswordKeepsLoginScreen() {
        val login = login(password = "falsch")
        assertNull(shadowOf(login).nextStartedActivity)
        assertTrue(!login.isFinishing)
        assertTrue(!User.exists(app, "erika.musterfrau"))
    }
}
