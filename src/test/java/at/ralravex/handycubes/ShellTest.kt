/*
 * Tests the frame that every logged-in screen shares: the drawer header, the icon menu and the
 * text menu it fills, settings dialogs, crash reporting, the upload queue and the signature
 * screen. Each test seeds preferences, logs in through the AppTest helpers, and then acts through
 * the views as a user would. Results are checked against what the server stored, started intents
 * and services, toasts and dialogs. The icon helper scrolls the menu RecyclerView until a row is
 * fully on screen, and the text-menu helpers call menu items by id. Menu selection and the default
 * time zone are process-wide, so they are reset around every test. Work that finishes in the
 * background is awaited with waitUntil polling.
 */
package at.ralravex.handycubes

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.view.menu.MenuBuilder
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import at.ralravex.handycubes.base.ActivitiyConnectedObjects
import at.ralravex.handycubes.base.BaseAdapterMenu
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.base.RemoteLogAdapter
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.callingService.ForgroundService
import at.ralravex.handycubes.contact.PhoneCallObjekt
import at.ralravex.handycubes.diary.project_overview
import at.ralravex.handycubes.email.Inbox
import at.ralravex.handycubes.email.Sent
import at.ralravex.handycubes.email2.MessageActivity
import at.ralravex.handycubes.statusReport.StatusReportEntry
import at.ralravex.handycubes.statusReport.StatusReportSearch
import at.ralravex.handycubes.utils.CompressImage
import at.ralravex.handycubes.utils.SyncDialogAdapter
import at.ralravex.handycubes.utils.SyncQue
import com.github.gcacace.signaturepad.views.SignaturePad
import org.jetbrains.anko.db.select
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.server.StandInServer
import java.io.File
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.TimerTask
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Jobs B1-B7: the shell of every screen (drawer, icon and text menus, crash reports, upload queue, signature). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellTest : AppTest() {
    /**
     * lastSelected is read through the class rather than an instance, so a selection left by an
     * earlier test would change which icon the next test sees drawn as selected.
     */
    @Before fun freshMenu() { BaseAdapterMenu.lastSelected = null }
    /**
     * This captures the default zone when the test instance is built; the web client test replaces
     * it, and restoreZone puts it back so date formatting in later tests is unaffected.
     */
    private val zone = TimeZone.getDefault()
    @After fun restoreZone() = TimeZone.setDefault(zone)

    /** Logs in with the status report search as start screen, the intro already seen. */
    private fun screen(): Activity {
        // intro=false marks the first-run intro as already seen, so no dialog covers the screen,
        // and StartApp makes the status report search the screen shown after login.
        prefs.edit().putString("StartApp", "StatusReport").putBoolean("intro", false).commit()
        // The company line of the drawer header is filled only after the session data arrives, so
        // waiting for it ensures that menus and settings are loaded before a test touches them.
        return loggedIn().also { s -> waitUntil { text(s, R.id.navigationviewCompany).isNotEmpty() } }
    }

    /** The icon button of a main menu entry, scrolled into view as a finger does. */
    private fun icon(a: Activity, name: String): Button {
        val list = a.findViewById<RecyclerView>(R.id.mainMenuRecycler)
        val pos = (list.adapter as BaseAdapterMenu).menu.indexOfFirst { it.name == name }
        // Loops until a holder exists for the target position and its row lies entirely between 0
        // and the list's height. Each pass scrolls 30 pixels: down while the target is past the
        // first attached child's position, up otherwise. For example, with target 9 and first
        // child 4, the list scrolls +30 until row 9 fits.
        while (list.findViewHolderForAdapterPosition(pos)?.itemView?.let { it.top >= 0 && it.bottom <= list.height } != true)
            list.scrollBy(0, if (pos > list.getChildAdapterPosition(list.getChildAt(0))) 30 else -30)
        return list.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById(R.id.menu_button)
    }

    /**
     * The text menu belongs to the NavigationView, and each icon button replaces the items in it,
     * so it must be read again after every icon click.
     */
    private fun textMenu(a: Activity) = a.findViewById<NavigationView>(R.id.nav_view_menu).menu
    private fun titles(a: Activity) = textMenu(a).let { m -> (0 until m.size()).map { m.getItem(it).title.toString() } }
    /**
     * performIdentifierAction invokes the item with that id as a selection does, so the drawer
     * does not need to be open or laid out.
     */
    private fun select(a: Activity, id: Int) = (textMenu(a) as MenuBuilder).performIdentifierAction(id, 0)
    /**
     * Settings items exist only once the settings icon has loaded them into the text menu, hence
     * the click before the selection.
     */
    private fun settings(a: Activity, id: Int) { icon(a, "Einstellungen").performClick(); select(a, id) }
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Work posted by the positive button's listener runs only once the main looper is idled.
     */
    private fun confirm() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun logs() = server.objects("CustomerLog")
    /**
     * The sync field reads 0 once an object has been uploaded and SyncQue.WAITFORSYNC while it
     * waits in the queue, as the upload tests assert.
     */
    private fun sync(refID: Long) = BaseObject.getBaseObjectByRefID(app, refID).sync


    /**
     * Saves an outgoing call by the session user lasting 120 seconds (1715760120 − 1715760000), so
     * that there is local data for the queue to upload.
     */
    private fun call(number: String) = PhoneCallObjekt().apply {
        PhoneNumber = number; CallType = PhoneCallObjekt.eCallType.Outgoing; Caller = Session.userId
        StartTime = 1715760000; EndTime = 1715760120; save(app)
    }

    /**
     * Leaves intro unset, so the first login opens the intro dialog over an open drawer. Tapping
     * its info text closes the dialog and stores intro=false. The header then shows the company
     * and user from the server, and the user list is downloaded into CUBEUSER.
     */
    @Test fun drawerHeaderFirstRunIntroAndUsers() {
        prefs.edit().putString("StartApp", "StatusReport").commit()
        val screen = loggedIn()
        val intro = ShadowDialog.getLatestDialog()
        assertTrue(intro.isShowing)
        assertTrue(screen.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START))
        intro.findViewById<View>(R.id.infotextmenu).performClick()
        assertFalse(intro.isShowing)
        assertFalse(prefs.getBoolean("intro", true))
        waitUntil { text(screen, R.id.navigationviewCompany) == "Musterbau GmbH" }
        assertEquals("erika.musterfrau", text(screen, R.id.navigationviewUser))
        assertEquals(8, (screen.findViewById<ImageView>(R.id.userimage).drawable as BitmapDrawable).bitmap.width)
        // Users are stored in the background, so the local row count is polled until it matches
        // the number of CubeUser objects on the server.
        waitUntil { app.database.use { select("CUBEUSER").exec { count } } == server.objects("CubeUser").size }
    }

    @Test fun iconMenuShowsEachMenuAndOpensScreensAndTheWebClient() {
        // The url setting ends in /CubesWebService, but the web links are expected on the same
        // base with /MobileCubes/ClientApi instead.
        prefs.edit().putString("url", server.url.removeSuffix(StandInServer.PATH) + "/CubesWebService").commit()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Vienna"))       // the link's time is GMT wherever the phone is
        // Formats to the minute in GMT, which is the form of the time inside the encrypted link.
        val gmt = SimpleDateFormat("yyyyMMddHHmm").apply { timeZone = TimeZone.getTimeZone("GMT") }
        val screen = screen()
        icon(screen, "Nachrichten").performClick()
        assertEquals(listOf("Posteingang", "Interner Posteingang", "Entwürfe", "Gesendete"), titles(screen))
        icon(screen, "Nachrichten2.0").performClick()
        assertEquals(listOf("Posteingang", "Interner Posteingang", "Empfangene", "Gesendete", "Entwürfe", "Postausgang"), titles(screen))
        icon(screen, "Addressen").performClick()
        assertEquals(listOf("Kontakt Suche", "letzte Anrufe", "Anruf-Service starten/stoppen"), titles(screen))
        icon(screen, "Einstellungen").performClick()
        assertEquals("Abmelden", titles(screen).last())

        // Both web entries start an ACTION_VIEW intent whose cd parameter carries the encrypted
        // user name, password hash and minute.
        for ((entry, page) in listOf("MobileCubes" to "ShowMainNavigation", "Kalender" to "ShowSchedule")) {
            // The minute is read before and after the click, so a minute boundary crossed during
            // the click still matches one of the two values.
            val before = gmt.format(Date())
            icon(screen, entry).performClick()
            val browse = shadowOf(screen).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, browse.action)
            assertTrue(browse.dataString!!.startsWith(server.url.removeSuffix(StandInServer.PATH) + "/MobileCubes/ClientApi/$page?cd="))
            // cd is cut at the next & and URL-decoded, and the MIME decoder then turns it into
            // cipher bytes.
            val cd = java.util.Base64.getMimeDecoder().decode(URLDecoder.decode(browse.dataString!!.substringAfter("cd=").substringBefore("&"), "UTF-8"))
            val aes = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(ByteArray(32), "AES"), IvParameterSpec(ByteArray(16))) }
            // The first three decrypted bytes are dropped; the remainder is split into lines
            // holding the user name, "shaHash:" with the password hash, and the GMT minute.
            val plain = String(aes.doFinal(cd).drop(3).toByteArray()).split("\n")
            assertEquals(listOf("erika.musterfrau", "shaHash:" + StandInServer.hash("Musterfrau#2024")), plain.take(2))
            assertTrue(plain[2] in listOf(before, gmt.format(Date())))
        }

        icon(screen, "Bautagebuch")                                    // scrolled back up: recycled rows keep their own icons
        icon(screen, "StatusReport").performClick()
        assertEquals(StatusReportSearch::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        val list = screen.findViewById<RecyclerView>(R.id.mainMenuRecycler)
        // Checks every attached row after the earlier scrolling, so recycled rows are included as
        // well as fresh ones.
        for (row in (0 until list.childCount).map { list.getChildAt(it) }) {
            val e = (list.adapter as BaseAdapterMenu).menu[list.getChildAdapterPosition(row)]
            // Index 1 of compoundDrawables is the top drawable. Comparing constantState compares
            // the underlying resource rather than the drawable instance.
            val shown = row.findViewById<Button>(R.id.menu_button).compoundDrawables[1].constantState
            // Only the entry clicked last (StatusReport) should show selectedIcon; every other row
            // should show its plain icon.
            assertEquals(e.name, screen.getDrawable(if (e.name == "StatusReport") e.selectedIcon else e.icon)!!.constantState, shown)
        }
        icon(screen, "Bautagebuch").performClick()
        assertEquals(project_overview::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        val later = start(StatusReportSearch::class.java)              // a screen opened later opens the diary again
        icon(later, "Bautagebuch").performClick()
        assertEquals(project_overview::class.java.name, shadowOf(later).nextStartedActivity.component!!.className)
        // Choosing a mail folder finishes the current screen and starts that folder's screen. The
        // new screen builds the same mail menu again, with the chosen item checked.
        icon(screen, "Nachrichten").performClick()
        select(screen, R.id.email_sent)
        assertTrue(screen.isFinishing)
        val sent = next(screen)
        assertTrue(sent is Sent)
        assertEquals(listOf("Posteingang", "Interner Posteingang", "Entwürfe", "Gesendete"), titles(sent))
        assertTrue(textMenu(sent).findItem(R.id.email_sent).isChecked)
        icon(sent, "Nachrichten2.0").performClick()
        // In the Nachrichten2.0 menu the inbox item opens MessageActivity, which shows the
        // six-entry menu rather than the four-entry one.
        select(sent, R.id.inbox)
        val inbox = next(sent)
        assertTrue(inbox is MessageActivity)
        assertEquals(listOf("Posteingang", "Interner Posteingang", "Empfangene", "Gesendete", "Entwürfe", "Postausgang"), titles(inbox))
    }

    @Test fun timeStampTypesAreLoadedAndAStampIsSent() {
        val screen = screen()
        icon(screen, "Zeiterfassung").performClick()
        // The stamp types come from the server and are added to the text menu later, so the test
        // waits for three items; their order is not fixed, hence the sorting.
        waitUntil { titles(screen).size == 3 }
        assertEquals(listOf("Gehen", "Kommen", "Pause"), titles(screen).sorted())
        // The item is looked up by title because its position in the menu is not fixed.
        val kommen = (0 until 3).map { textMenu(screen).getItem(it) }.single { it.title == "Kommen" }
        (textMenu(screen) as MenuBuilder).performItemAction(kommen, 0)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Kommen\nWurde erfolgreich gestempelt!" }
        // The newest stamp has the highest ID. Type 300 and user 2 are the values the server holds
        // for "Kommen" and the logged-in user.
        val stamp = server.objects("TimeRecordStamp").maxByOrNull { it.getLong("ID") }!!
        assertEquals(300L, stamp.getLong("StampType"))
        assertEquals(2L, stamp.getLong("User"))
        assertEquals("handyCubes", stamp.getString("Client"))
    }

    @Test fun startAppSettingIsReadBackByLoginAfterSignOff() {
        val screen = screen()
        // default_mail stores "Email" as StartApp, which the next login reads to choose its first
        // screen.
        settings(screen, R.id.default_mail)
        assertEquals("Email", prefs.getString("StartApp", ""))
        // While threadrunning is set, a confirmed sign-off must leave the screen open.
        project_overview.threadrunning = true
        select(screen, R.id.action_signoff)
        confirm()
        assertFalse(screen.isFinishing)                     // no sign-off while the download runs
        project_overview.threadrunning = false
        // With the flag cleared, sign-off first asks for confirmation and then finishes the screen
        // and opens Login.
        select(screen, R.id.action_signoff)
        assertEquals("Möchten sie sich wirklich abmelden?", shadowOf(dialog()).message.toString())
        confirm()
        assertTrue(screen.isFinishing)
        val login = next(screen) as Login
        type(login, R.id.userfield, "erika.musterfrau")
        type(login, R.id.passwordfield, "Musterfrau#2024")
        click(login, R.id.loginbutton)
        // The new login reads StartApp=Email and starts Inbox instead of the status report search.
        assertEquals(Inbox::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test fun settingsDialogsOpenTasksCompressionDataUsageAndCallService() {
        val screen = screen()
        call("+43 699 5550101")
        call("+43 699 5550102")
        // The two saved calls go into the queue, and the open-tasks dialog lists each queued
        // object by its type name, one line per call.
        syncRound("seekNewTask")
        settings(screen, R.id.OpenTask)
        val tasks = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.dialog_recycler).adapter as SyncDialogAdapter
        assertEquals(listOf("RalraVex.Data.Crm.PhoneCall", "RalraVex.Data.Crm.PhoneCall"), tasks.items)
        confirm()   // closing the dialog ends its refresh timer
        // Timer.schedule throws IllegalStateException once the timer has been cancelled, so the
        // throw shows that closing the dialog cancelled the adapter's timer.
        assertThrows(IllegalStateException::class.java) { tasks.timer.schedule(object : TimerTask() { override fun run() {} }, 0) }

        settings(screen, R.id.action_compress)
        val compress = dialog()
        // The slider opens at 80 before the test has stored any value.
        assertEquals(80, compress.findViewById<SeekBar>(R.id.seekBar).progress)
        val photo = File(app.cacheDir, "foto.jpg")
        // A 400×300 JPEG saved at quality 100 serves as the photo to compress.
        photo.outputStream().use { android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, it) }
        compress.findViewById<SeekBar>(R.id.seekBar).progress = 0
        assertSame(photo, CompressImage.compress(photo))  // 0: kept as taken
        // Moving the slider updates the label and stores compressValue at once, and compress then
        // returns a different file.
        compress.findViewById<SeekBar>(R.id.seekBar).progress = 55
        assertEquals("BildQualität nach dem Komprimieren\n  55%", compress.findViewById<TextView>(R.id.textView2).text.toString())
        assertEquals(55, prefs.getInt("compressValue", 0))
        assertNotEquals(photo, CompressImage.compress(photo))
        compress.findViewById<Button>(R.id.button).performClick()
        assertFalse(compress.isShowing)

        select(screen, R.id.action_datausage)
        // The data-usage message has one line for bytes sent and one for bytes received, in MB;
        // the pattern accepts negative counts as well.
        assertTrue(shadowOf(dialog()).message.toString().matches(Regex("Gesendet: -?\\d+ MB\nEmpfangen: -?\\d+ MB")))
        confirm()

        icon(screen, "Addressen").performClick()
        // Services started earlier are cleared so that nextStartedService returns the one started
        // by the toggle.
        shadowOf(app).clearStartedServices()
        select(screen, R.id.forgroundService)
        assertEquals(ForgroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("Service gestartet", ShadowToast.getTextOfLatestToast())
        val service = Robolectric.buildService(ForgroundService::class.java).create()   // the service runs
        // With the service created, the same menu item stops it instead of starting it.
        select(screen, R.id.forgroundService)
        assertEquals(ForgroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals("Service gestoppt", ShadowToast.getTextOfLatestToast())
        service.destroy()
    }

    /** Opens About and unlocks its maintenance buttons: seven taps on the logo, then a long press. */
    private fun about(screen: Activity): AlertDialog {
        settings(screen, R.id.action_about)
        val about = dialog()
        val logo = about.findViewById<ImageView>(R.id.imageView)
        // Six taps and a long press must leave the maintenance buttons hidden (checked below);
        // only the seventh tap followed by a long press shows them.
        repeat(6) { logo.performClick() }
        logo.performLongClick()
        assertEquals(View.GONE, about.findViewById<View>(R.id.updates).visibility)
        logo.performClick()
        logo.performLongClick()
        return about
    }

    @Test fun aboutDialogAndItsMaintenanceMenu() {
        val screen = screen()
        var about = about(screen)
        // The About dialog shows the app version, and the maintenance buttons it unlocks all
        // become visible.
        assertEquals("Version 0.9696", about.findViewById<TextView>(R.id.about_version).text.toString())
        for (b in listOf(R.id.updates, R.id.remotelog, R.id.exportDB, R.id.clearData)) assertEquals(View.VISIBLE, about.findViewById<View>(b).visibility)
        about.findViewById<Button>(R.id.infoVideo).performClick()
        assertEquals(Uri.parse("https://youtu.be/zasOaqf9y_Q"), shadowOf(screen).nextStartedActivity.data)
        // The updates button opens ActivitiyConnectedObjects with a fixed sourceID extra and
        // closes the About dialog.
        about.findViewById<Button>(R.id.updates).performClick()
        val updates = shadowOf(screen).nextStartedActivity
        assertEquals(ActivitiyConnectedObjects::class.java.name, updates.component!!.className)
        assertEquals(26858463L, updates.getLongExtra("sourceID", 0))
        assertFalse(about.isShowing)

        about(screen).findViewById<Button>(R.id.remotelog).performClick()
        waitUntil { dialog().findViewById<RecyclerView>(R.id.remotelogRecycler) != null }
        // The remote log dialog is filled in the background, so the test waits for its list before
        // reading the message of each entry.
        val shown = (dialog().findViewById<RecyclerView>(R.id.remotelogRecycler).adapter as RemoteLogAdapter).list.map { it.message }
        // The transfer entry must come before the failed-login entry, and the export entry must
        // not appear at all.
        assertTrue(shown.indexOf("Statusbericht übertragen") in 0 until shown.indexOf("login fehlgeschlagen"))
        assertFalse("Export beendet" in shown)

        // Export uploads the database as a Document labelled after the user, with extension .db3
        // and a non-zero size, and keeps a copy under exportdb.
        about(screen).findViewById<Button>(R.id.exportDB).performClick()
        confirm()
        val db = server.objects("Document").single { it.optString("Label") == "DB_erika.musterfrau.db3" }
        assertEquals(".db3", db.getString("Extension"))
        assertTrue(db.getInt("Size") > 0)
        assertTrue(File(app.getExternalFilesDir(null), "exportdb/erika.musterfrau").isFile)

        about(screen).findViewById<Button>(R.id.clearData).performClick()
        confirm()
        // Confirming clearData asks ActivityManager to clear the app's user data, and the shadow
        // records that request.
        assertTrue(shadowOf(app.getSystemService(android.app.ActivityManager::class.java)).isApplicationUserDataCleared)
    }

    @Test fun crashIsReportedOrKeptWhileOfflineAndUploadedLater() {
        val crashed = ArrayList<Throwable>()
        // The recording handler is installed before login, so the app's crash handler set up at
        // login wraps it as the system's handler.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashed.add(e) }    // the system's handler
        // Clearing after login discards exceptions from threads that earlier tests left running.
        val screen = screen().also { crashed.clear() }     // what an earlier test's threads left
        // join waits for the thread to die, so the uncaught-exception handler has already run by
        // the next step.
        Thread { throw IllegalStateException("Absturz beim Speichern") }.apply { start(); join() }
        waitUntil { logs().any { it.optString("ErrorKey") == "handyCubes.uncaughtException" } }
        val report = logs().single { it.optString("ErrorKey") == "handyCubes.uncaughtException" }
        // The report's Text wraps the crash as java.lang.Exception with the same message, and its
        // Message names this test class, where the throw happened.
        assertEquals("java.lang.Exception: Absturz beim Speichern", report.getString("Text"))
        assertTrue(report.getString("Message").contains("ShellTest"))

        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // With no active network, the next crash must be kept in the local RemoteLog store instead
        // of being sent.
        network.setActiveNetworkInfo(null)
        Thread { throw IllegalStateException("Absturz ohne Netz") }.apply { start(); join() }
        waitUntil { RemoteLog.getAllErrors(app).any { it.text == "java.lang.Exception: Absturz ohne Netz" } }
        // The server still holds only the first crash report.
        assertEquals(1, logs().count { it.optString("ErrorKey") == "handyCubes.uncaughtException" })

        network.setActiveNetworkInfo(online)                // the next screen uploads what was kept
        icon(screen, "StatusReport").performClick()
        assertTrue(next(screen) is StatusReportSearch)
        // Opening another screen uploads the kept errors and empties the local store.
        waitUntil { RemoteLog.getAllErrors(app).isEmpty() }
        assertTrue(logs().any { it.optString("Text") == "java.lang.Exception: Absturz ohne Netz" })

        // The main thread, which can rebuild nothing once it died, goes on to the system's handler.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Looper.getMainLooper().thread, IllegalStateException("Absturz im UI"))
        // Only the main-thread exception reaches the recording handler, unchanged; the two
        // background crashes were reported without being passed on.
        assertEquals(listOf("Absturz im UI"), crashed.map { it.message })
    }

    @Test fun uploadQueueSendsReportsAndCallsAndRequeuesRefusedOnes() {
        screen()
        // The report refers to object 650 and receiver 1, and it is marked WAITFORSYNC so the next
        // round uploads it.
        val report = StatusReportEntry().apply { parentObject = 650; description = "Heizung abgenommen"; receivers.add(1); sync = SyncQue.WAITFORSYNC; save(app) }
        val call = call("+43 699 5550101")
        syncRound()
        assertEquals(650L, server.objects("StatusReportEntry").single { it.optString("Description") == "Heizung abgenommen" }.getLong("ParentObject"))
        assertEquals("Outgoing", server.objects("PhoneCall").single { it.optString("PhoneNumber") == "+43 699 5550101" }.getString("CallType"))
        // After a successful round both objects read sync 0 and the app's queue is empty.
        assertEquals(listOf(0, 0), listOf(sync(report.refID), sync(call.refID)))
        assertTrue(app.syncQue.isEmpty())

        val refused = call("+43 699 5550102")
        val token = Session.token
        // An invalid token makes the server refuse the round, so the new call stays queued and
        // does not reach the server.
        Session.token = "abgelaufen"
        syncRound()
        assertEquals(SyncQue.WAITFORSYNC, sync(refused.refID))   // failed, queued for the next round
        assertTrue(server.objects("PhoneCall").none { it.optString("PhoneNumber") == "+43 699 5550102" })
        Session.token = token
        // With the token restored, the next round uploads the call exactly once.
        syncRound()
        assertEquals(0, sync(refused.refID))
        assertEquals(1, server.objects("PhoneCall").count { it.optString("PhoneNumber") == "+43 699 5550102" })
    }

    @Test fun signatureIsDrawnAndUploadedAsDocument() {
        val screen = screen()
        settings(screen, R.id.action_sign)
        val sign = next(screen)
        val pad = sign.findViewById<SignaturePad>(R.id.signature_pad)
        // The color button selects the stroke color that the pixel check at the end looks for.
        click(sign, R.id.color)
        // Four taps on plus show 31, and one tap on minus lowers it by 10 to 21.
        repeat(4) { click(sign, R.id.plus) }
        assertEquals("31", text(sign, R.id.fontsizeText))
        click(sign, R.id.minus)
        assertEquals("21", text(sign, R.id.fontsizeText))
        draw(pad)
        assertFalse(pad.isEmpty)
        // Clearing the pad empties it, so the saved picture holds only the second stroke.
        click(sign, R.id.sign_clear)
        assertTrue(pad.isEmpty)
        draw(pad)
        click(sign, R.id.sign_save)
        waitUntil { !File(sign.cacheDir, "Signature.png").exists() }        // uploaded in the background, then deleted
        val doc = server.objects("Document").single { it.optString("Label") == "Signature.png" }
        assertEquals(".png", doc.getString("Extension"))
        val png = java.util.Base64.getMimeDecoder().decode(doc.getString("DataBase64"))
        val image = BitmapFactory.decodeByteArray(png, 0, png.size)
        // The decoded PNG must contain at least one pixel of the selected color, which shows that
        // the stroke was saved in that color.
        assertTrue((0 until image.width).any { x -> (0 until image.height).any { y -> image.getPixel(x, y) == Color.parseColor("#4169e1") } })
        assertFalse(File(sign.cacheDir, "Signature.png").exists())
    }

    /**
     * Sends one stroke as a finger would: down at (20,20), twelve moves of +12 x and +6 y with
     * event times 20 ms apart and short real pauses, then up at (164,92) at 260 ms.
     */
    private fun draw(pad: View) {
        val t = SystemClock.uptimeMillis()
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        for (i in 1..12) { Thread.sleep(4); pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 20f + i * 12, 20f + i * 6, 0)) }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 260, MotionEvent.ACTION_UP, 164f, 92f, 0))
    }
}
