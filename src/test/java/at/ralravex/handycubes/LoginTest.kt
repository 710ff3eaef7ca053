package at.ralravex.handycubes

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.app.AlertDialog
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.base.User
import at.ralravex.handycubes.callingService.ForgroundService
import at.ralravex.handycubes.diary.project_overview
import at.ralravex.handycubes.email.Inbox
import at.ralravex.handycubes.statusReport.StatusReportSearch
import at.ralravex.handycubes.utils.hashpwd
import com.google.zxing.Result
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.server.StandInServer
import java.io.File

class LoginTest : AppTest() {
    /**
     * Once the active network info is null, the app's connectivity check sees no network until the
     * test ends.
     */
    private fun offline() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
    /**
     * The activity argument is unused: the result is the class name of whatever lastStarted()
     * returns, or null when nothing was started or the intent has no component.
     */
    @Suppress("UNUSED_PARAMETER") private fun startedScreen(a: android.app.Activity) = lastStarted()?.component?.className

    /**
     * Starting Login must set ExceptionHandler.syncQue, start ForgroundService as the next
     * service, and prefill the fields from stored prefs.
     */
    @Test fun appStartRunsQueueAndCallServiceAndPrefillsLogin() {
        prefs.edit().putString("username", "hans.huber").commit()
        val login = start(Login::class.java)
        assertNotNull(ExceptionHandler.syncQue)
        assertEquals(ForgroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("hans.huber", text(login, R.id.userfield))
        assertEquals(server.url.removeSuffix("/ClientApi/ExecuteJsonCommand"), text(login, R.id.urlfield))
    }

    @Test fun onlineLoginOpensTheStartScreenThePrefChose() {
        // Each StartApp value maps to the screen a successful login must open, after which Login
        // finishes.
        for ((startApp, screen) in listOf("Bautagebuch" to project_overview::class, "StatusReport" to StatusReportSearch::class, "Email" to Inbox::class)) {
            prefs.edit().putString("StartApp", startApp).commit()
            val login = login()
            assertEquals(screen.java.name, startedScreen(login))
            assertTrue(login.isFinishing)
        }
        // Indices 0 and 1 are the first login's requests, in this order: the login, then the user
        // data fetch.
        assertEquals("base.login", server.log[0].getString("action"))
        assertEquals("base.getUserData", server.log[1].getString("action"))
        assertTrue(User.exists(app, "erika.musterfrau"))
        assertEquals("Musterbau GmbH", User.getCompany(app))
        assertEquals(Session.token, prefs.getString("token", ""))
        // The stored hash is hashpwd of the password with surrounding whitespace trimmed.
        assertEquals(hashpwd("Musterfrau#2024").trim(), prefs.getString("hash", ""))
        User.insert(app, User("hans.huber", "Huber#Hash", "alt"))       // another stored account keeps its own row
        login()
        assertTrue(User.exists(app, "hans.huber") && User.exists(app, "erika.musterfrau"))
    }

    /**
     * A refused password starts no screen, leaves Login open and stores no user row.
     */
    @Test fun wrongPasswordIsRefusedAndLoginStays() {
        val login = login(password = "falsch")
        assertNull(startedScreen(login))
        assertTrue(!login.isFinishing)
        assertTrue(!User.exists(app, "erika.musterfrau"))
    }

    @Test fun offlineLoginOfAKnownUserNeedsNoServer() {
        login()
        prefs.edit().putString("StartApp", "StatusReport").commit()
        offline()
        // The log size is snapshotted so the equality below proves the offline login sent no
        // request.
        val calls = server.log.size
        val login = login()
        assertEquals(StatusReportSearch::class.java.name, startedScreen(login))
        assertEquals(calls, server.log.size)
        // Offline, a wrong password and an unknown user both fail, and the toast reports the
        // missing internet.
        assertNull(startedScreen(login(password = "falsch")))
        assertNull(startedScreen(login("unbekannt")))
        assertEquals("kein Internet verfügbar!", ShadowToast.getTextOfLatestToast())
    }

    /**
     * No StartApp is set in this test, so each automatic login opens project_overview.
     */
    @Test fun stayLoggedInLogsInByItselfUntilSignOff() {
        val first = start(Login::class.java)
        type(first, R.id.userfield, "erika.musterfrau")
        type(first, R.id.passwordfield, "Musterfrau#2024")
        first.findViewById<CheckBox>(R.id.userCheckBox).isChecked = true
        click(first, R.id.loginbutton)
        assertEquals("1", prefs.getString("stayLogged", ""))
        assertEquals(project_overview::class.java.name, startedScreen(start(Login::class.java)))
        // Two base.login calls: the click and the automatic login when Login starts again online.
        assertEquals(2, server.log.count { it.getString("action") == "base.login" })
        offline()
        val calls = server.log.size
        assertEquals(project_overview::class.java.name, startedScreen(start(Login::class.java)))
        assertEquals(calls, server.log.size)
        // The intent extra stayLogged=false signs off: no automatic login happens and the pref is
        // reset to "0".
        val signedOff = start(Login::class.java, Intent(app, Login::class.java).putExtra("stayLogged", false))
        assertNull(startedScreen(signedOff))
        assertEquals("0", prefs.getString("stayLogged", ""))
    }

    @Test fun refusedOnlineLoginFallsBackToTheLastUsersStoredCredentials() {
        login()
        // With the server stopped, the known user still gets in with the stored credentials, but a
        // wrong password does not.
        server.stop()
        assertEquals(project_overview::class.java.name, startedScreen(login()))
        assertNull(startedScreen(login(password = "falsch")))
        // The password was changed on the server: its refusal stands against the stored credentials.
        val seed = JSONObject(File("stubs/server/seed.json").readText())
        seed.getJSONArray("cubeUsers").getJSONObject(1).put("PasswordHash", StandInServer.hash("Neu#2025"))  // erika.musterfrau
        // The server restarts from a temp copy, so the stubs seed file stays unchanged for other
        // tests.
        server = StandInServer.start(File.createTempFile("seed", ".json").apply { writeText(seed.toString()) })
        // Login reads its server from the "url" pref, which must name the restarted server before
        // the next login.
        prefs.edit().putString("url", server.url.removeSuffix("/ClientApi/ExecuteJsonCommand")).commit()
        assertNull(startedScreen(login()))
    }

    /**
     * Depth-first search of a view tree that returns the first EditText found, or null if there is
     * none.
     */
    private fun find(v: View): EditText? = v as? EditText ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /**
     * The decoded text goes straight into handleResult, so no camera is needed; isStayedLogged is
     * passed as true.
     */
    private fun scan(text: String): QR_SCAN {
        val scanner = start(QR_SCAN::class.java, Intent(app, QR_SCAN::class.java).putExtra("isStayedLogged", true))
        scanner.handleResult(Result(text, null, null, null))
        return scanner
    }

    /**
     * Three formats are tested: a bare URL, "url, user", which prefills Login, and
     * "user,hash,url", which logs in with the hash directly. The URL comes first in the two-part
     * form and last in the three-part one.
     */
    @Test fun qrCodeConfiguresOrLogsIn() {
        val url = server.url.removeSuffix("/ClientApi/ExecuteJsonCommand")
        scan(url)
        val onlyUrl = lastStarted()!!
        assertEquals(url, onlyUrl.getStringExtra("url"))
        scan("$url, hans.huber")
        val prefilled = start(Login::class.java, lastStarted()!!)
        assertEquals("hans.huber", text(prefilled, R.id.userfield))
        assertEquals(url, text(prefilled, R.id.urlfield))
        val hash = hashpwd("Musterfrau#2024").trim()
        val wrong = hashpwd("falsch").trim()
        assertEquals(project_overview::class.java.name, startedScreen(scan("erika.musterfrau,$hash,$url")))
        assertEquals("1", prefs.getString("stayLogged", ""))
        assertEquals(hash, prefs.getString("hash", ""))
        // Online, the server refuses a wrong hash. Offline, the wrong hash is still refused and
        // the right one matches the stored hash.
        assertNull(startedScreen(scan("erika.musterfrau,$wrong,$url")))
        offline()
        assertNull(startedScreen(scan("erika.musterfrau,$wrong,$url")))
        assertEquals(project_overview::class.java.name, startedScreen(scan("erika.musterfrau,$hash,$url")))
    }

    @Test fun serverUrlIsChangedInADialogAndEmptyFieldsAreRefused() {
        val login = start(Login::class.java)
        // Focusing the URL field opens a confirmation dialog, and its positive button leads to an
        // edit dialog.
        login.findViewById<EditText>(R.id.urlfield).requestFocus()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // idle() runs the posted main-looper work so the next dialog exists before it is fetched.
        idle()
        val edit = ShadowAlertDialog.getLatestAlertDialog()
        // The edit dialog's field has no id to look up, so find() locates it in the window's
        // views.
        val field = find(edit.window!!.decorView)!!
        field.setText("http://neu.example")
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("http://neu.example", text(login, R.id.urlfield))
        // With only the user emptied, Enter reports the missing username. Emptying the URL as well
        // then reports the missing URL.
        type(login, R.id.userfield, "")
        login.findViewById<EditText>(R.id.userfield).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        assertEquals("Bitte Username eingeben!", ShadowToast.getTextOfLatestToast())
        type(login, R.id.urlfield, "")
        login.findViewById<EditText>(R.id.urlfield).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        assertEquals("Bitte URL eingeben!", ShadowToast.getTextOfLatestToast())
    }

    @Test fun developerMenuShowsErrorLogExportsAndClears() {
        login()
        offline()
        RemoteLog.error(app, "Test.eins", "erster Fehler", Exception("a"))
        RemoteLog.error(app, "Test.zwei", "zweiter Fehler", Exception("b"))
        // waitUntil polls until getAllErrors holds both entries before the screen is opened.
        waitUntil { RemoteLog.getAllErrors(app).size == 2 }
        val login = start(Login::class.java)
        assertEquals(View.INVISIBLE, login.findViewById<Button>(R.id.errorBtn).visibility)
        // Seven taps on the logo reveal the hidden error button.
        repeat(7) { click(login, R.id.imageView3) }
        assertEquals(View.VISIBLE, login.findViewById<Button>(R.id.errorBtn).visibility)
        click(login, R.id.errorBtn)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.dialogUser).setText("erika.musterfrau")
        dialog.findViewById<Button>(R.id.dialogQueryBtn).performClick()
        // The list is measured and laid out so that its rows are bound and can be read.
        val log = dialog.findViewById<RecyclerView>(R.id.dialogRecycler).apply { measure(0, 0); layout(0, 0, 480, 2000) }
        assertEquals(2, log.adapter!!.itemCount)
        assertEquals(setOf("java.lang.Exception: a", "java.lang.Exception: b"), (0..1).map { (row(log, it, R.id.errortext) as TextView).text.toString() }.toSet())
        click(login, R.id.export)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The export writes Login.out under the app's external files dir and starts a view intent
        // whose data ends with that file's path.
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.endsWith(Login.out.toString()))
        assertEquals(FullscreenActivity::class.java.name, startedScreen(login))
        assertTrue(Login.out!!.exists())
        assertTrue(Login.out!!.startsWith(app.getExternalFilesDir(null)!!))
        // The second export, once confirmed, clears the app's user data.
        click(login, R.id.export2)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isApplicationUserDataCleared)
    }
}
