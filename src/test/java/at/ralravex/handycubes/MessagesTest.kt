package at.ralravex.handycubes

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Environment
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v4.content.FileProvider
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TableLayout
import android.widget.TextView
import at.ralravex.handycubes.base.ActivityBaseObject
import at.ralravex.handycubes.base.Base
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.email.Build
import at.ralravex.handycubes.email.CubesMessageBuild
import at.ralravex.handycubes.email.CubesMessageRead
import at.ralravex.handycubes.email.InternalInbox
import at.ralravex.handycubes.email2.MessageActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import at.ralravex.handycubes.email2.CubesMessageRead as Reader2

class MessagesTest : AppTest() {
    private val max = "max.mustermann"   // empty password; Cubes messages 600 (from Erika, unread, 2 objects) and 601 (from Hans, read)

    /** Opens a screen from the drawer: the icon menu's [icon], then the text menu's [item]; [prep] runs before its onCreate. */
    private fun <T : Activity> drawer(a: Activity, icon: String, item: Int, prep: (T) -> Unit = {}): T {
        val icons = a.findViewById<RecyclerView>(R.id.mainMenuRecycler)
        val buttons = { (0 until icons.childCount).map { icons.getChildAt(it).findViewById<Button>(R.id.menu_button) } }
        waitUntil { buttons().any { it.text == icon } }
        buttons().first { it.text == icon }.performClick()
        a.findViewById<NavigationView>(R.id.nav_view_menu).menu.performIdentifierAction(item, 0)
        val intent = shadowOf(a).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).also { prep(it.get()) }.setup().get()
    }

    /** The list of a screen once it holds [n] rows, laid out so each row is bound. */
    private fun rows(a: Activity, n: Int): RecyclerView {
        val r = a.findViewById<RecyclerView>(R.id.inbox_recycler)
        waitUntil { r.adapter?.itemCount == n && r.layoutManager != null }
        r.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        r.layout(0, 0, 480, 4000)
        return r
    }

    /** Waits for [a] to start a screen and starts it. */
    private fun opened(a: Activity): Activity {
        waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        return next(a)
    }

    /** The status of [user]'s assignment of Cubes message [id] on the server (0 unread, 1 read). */
    private fun status(id: Long, user: Long): Int = server.obj(id)!!.getJSONArray("Assignments").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.getLong("User") == user }.getInt("Status") }

    /** Stores objects on the server as the user's web client would, with the session's token. */
    private fun store(vararg o: JSONObject) = khttp.post(server.url, data = JSONObject().put("action", "base.saveObjects")
        .put("token", Session.token).put("params", JSONArray(o.toList())).toString())

    /** Logs in as Max and waits for the users' list the app downloads. */
    private fun start(): Activity = loggedIn(max, "").also { waitUntil { CubeUser.getUserNameByID(app, 5).isNotEmpty() } }

    /** Opens Cubes message 600 of Max's internal inbox in the reader; it shows while the server is still busy. */
    private fun read600(): CubesMessageRead {
        val inbox = drawer<InternalInbox>(start(), "Nachrichten", R.id.email_cubes)
        row(rows(inbox, 2), 1, R.id.email_recycler_item).performClick()
        waitUntil { shadowOf(inbox).peekNextStartedActivity() != null }
        val held = CountDownLatch(1); val free = CountDownLatch(1)
        Thread { synchronized(server) { held.countDown(); free.await(15, TimeUnit.SECONDS) } }.start()
        held.await()
        val read = next(inbox) as CubesMessageRead
        assertTrue(read.isloading())    // its connected object types are still on their way
        free.countDown()
        return read
    }

    /** HTML with a colour and a percent sign, as mail bodies have them. */
    private val html = "<p style=\"color:#c00\">100% erledigt</p>"

    /** The page the WebView of reader [a] shows, its data read as a data URL is: base64, or else URL-encoded and cut at a '#'. */
    private fun page(a: Activity) = shadowOf(a.findViewById<WebView>(R.id.email_webview)).lastLoadData.let {
        if (it.encoding == "base64") String(Base64.getMimeDecoder().decode(it.data)) else URLDecoder.decode(it.data.substringBefore('#'), "UTF-8") }

    /** Opens a list screen with [open] while offline, then refreshes it online ([n] rows) and with an expired session. */
    private fun offlineThenRefreshes(n: Int, open: () -> Base) {
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        network.setActiveNetworkInfo(null)
        val a = open()
        waitUntil { !a.isloading() }    // the overlay goes, so the list can be pulled down
        network.setActiveNetworkInfo(online)
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        refresh.onRefresh()
        rows(a, n)
        Session.token = "abgelaufen"
        refresh.onRefresh()
        waitUntil { !a.isloading() }    // a failed load hides the overlay too
    }

    /** Marks message 600 unread from the [toolbar] of [read], one of its two readers, and replies to it. */
    private fun marksUnreadAndReplies(read: Activity, toolbar: Int) {
        menu(read, toolbar, R.id.cm_markasunread)
        waitUntil { status(600, 1) == 0 }
        assertEquals("wurde als ungelesen markiert!", ShadowToast.getTextOfLatestToast())
        menu(read, toolbar, R.id.cm_reply)
        val build = opened(read) as CubesMessageBuild
        assertEquals("AW: Bitte Angebot Elektro prüfen", text(build, R.id.cubesmessage_subject))
        assertEquals("Erika Musterfrau, ", text(build, R.id.cubesmessage_to))
    }

    // F1: the internal inbox page by page, the today filter, read/unread by long press, open a message, reply with a file; opened offline, refreshed
    @Test fun internalInboxPagesFiltersMarksAndOpens() {
        val start = start()
        store(JSONObject().put("Type", "RalraVex.Data.Base.CubesMessage").put("Label", "Notiz").put("AssignedUserIDs", JSONArray().put(1)))
        val inbox = drawer<InternalInbox>(start, "Nachrichten", R.id.email_cubes) { it.list.s.pageSize = 1 }
        scroll(rows(inbox, 1))
        scroll(rows(inbox, 2))
        var r = rows(inbox, 3)
        assertEquals(listOf("Notiz", "Kran am Freitag", "Bitte Angebot Elektro prüfen"), subjects(r))
        assertEquals("Musterfrau Erika", (row(r, 2, R.id.email_absender) as TextView).text.toString())
        row(r, 1, R.id.email_recycler_item).performLongClick()
        assertEquals(0, status(601, 1))
        menu(inbox, R.id.email_inbox_toolbar, R.id.inbox_filter)
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.filtermenu_today, 0)
        r = rows(inbox, 1)
        row(r, 0, R.id.email_recycler_item).performClick()
        val read = opened(inbox) as CubesMessageRead
        assertEquals("Notiz", text(read, R.id.cm_read_subject))
        assertEquals("Max Mustermann", text(read, R.id.cm_read_from))
        assertTrue(text(read, R.id.cm_read_datetime).matches(Regex("\\d\\d:\\d\\d")))   // today's message shows its time
        assertEquals(1, status(server.objects("CubesMessage").single { it.getString("Label") == "Notiz" }.getLong("ID"), 1))
        menu(read, R.id.cubes_message_read_toolbar, R.id.cm_reply)
        val reply = opened(read) as CubesMessageBuild    // no attachments yet: a picked file shows in the opened section
        menu(reply, R.id.cubes_message_toolbar, R.id.build_attach)
        shadowOf(reply).receiveResult(shadowOf(reply).nextStartedActivity, Activity.RESULT_OK, Intent().setData(
            FileProvider.getUriForFile(app, "at.ralravex.handycubes.fileprovider", File(app.cacheDir, "Antwort.txt").apply { writeText("ok") })))
        click(reply, R.id.attachmentText)
        assertEquals(1, laidOut(reply, R.id.attachmentTableView).adapter!!.itemCount)
        offlineThenRefreshes(3) { drawer<InternalInbox>(start, "Nachrichten", R.id.email_cubes) }
    }

    // F1: reply to all from a row: the sender and the other recipients, not oneself; sent with its link to the original; forward from a row, its send refused
    @Test fun replyAllAndForwardFromInboxRows() {
        val start = start()
        val inbox = drawer<InternalInbox>(start, "Nachrichten", R.id.email_cubes)
        row(rows(inbox, 2), 0, R.id.email_inbox_replyall).performClick()
        val build = opened(inbox) as CubesMessageBuild
        assertEquals("AW: Kran am Freitag", text(build, R.id.cubesmessage_subject))
        assertEquals("Hans Huber, Erika Musterfrau, ", text(build, R.id.cubesmessage_to))
        assertTrue(text(build, R.id.cubesmessage_text).contains("Von: Hans Huber - 2024-05-14\nBetreff: Kran am Freitag\n\nDer Kran wird"))
        menu(build, R.id.cubes_message_toolbar, R.id.build_send)
        waitUntil { build.isFinishing }
        val sent = server.objects("CubesMessage").single { it.getString("Label") == "AW: Kran am Freitag" }
        assertEquals(listOf(2L, 3L), sent.getJSONArray("Assignments").let { a -> (0 until a.length()).map { a.getJSONObject(it).getLong("User") } }.sorted())
        assertEquals(601L, sent.getLong("parentMessage"))
        assertTrue(server.objects("Connection").any { it.getLong("SourceObject") == 601L && it.getLong("TargetObject") == sent.getLong("ID") })
        val again = drawer<InternalInbox>(start, "Nachrichten", R.id.email_cubes)
        row(rows(again, 2), 1, R.id.email_inbox_forward).performClick()
        val forward = opened(again) as CubesMessageBuild
        assertEquals("WG: Bitte Angebot Elektro prüfen", text(forward, R.id.cubesmessage_subject))
        assertEquals("Anhänge (2)", text(forward, R.id.attachmentText))
        assertEquals("Empfänger hinzufügen..", text(forward, R.id.cubesmessage_to))
        forward.findViewById<TextView>(R.id.cubesmessage_to).text = "Anna Berger, "
        Session.token = "abgelaufen"
        menu(forward, R.id.cubes_message_toolbar, R.id.build_send)
        waitUntil { forward.isFinishing && ShadowToast.getTextOfLatestToast() == "fehler beim senden!" }
    }

    // F3: read a message, open its linked project, download its document, mark it unread, reply
    @Test fun readerOpensObjectsDownloadsMarksUnreadAndReplies() {
        val read = read600()
        assertEquals(1, status(600, 1))
        assertEquals("Bitte Angebot Elektro prüfen", text(read, R.id.cm_read_subject))
        assertEquals("Erika Musterfrau", text(read, R.id.cm_read_from))
        assertEquals("Max Mustermann, Hans Huber", text(read, R.id.senderTo))
        assertEquals("Anhänge (2)", text(read, R.id.attachmentText))
        click(read, R.id.attachmentText)
        val table = read.findViewById<TableLayout>(R.id.attachmentTableView)
        val items = (0 until table.childCount).map { (table.getChildAt(it) as ViewGroup).getChildAt(0) }
        assertEquals(listOf("Angebot_Elektro_Wimmer.pdf", "Wohnanlage Sonnenhang"), items.map { it.findViewById<TextView>(R.id.item_filename).text.toString() })
        items[1].performClick()
        assertEquals(ActivityBaseObject::class.java.name, shadowOf(read).nextStartedActivity.component!!.className)
        items[0].performClick()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        waitUntil { notifications.size() == 1 }
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Angebot_Elektro_Wimmer.pdf")
        assertTrue(file.readText().startsWith("%PDF"))
        marksUnreadAndReplies(read, R.id.cubes_message_read_toolbar)
    }

    // F2/F3: forward from the reader: refused without recipient, users picked, a file and a photo added, one object removed, sent
    @Test fun forwardWithPickedUsersFilesAndPhoto() {
        val read = read600()
        menu(read, R.id.cubes_message_read_toolbar, R.id.cm_read_forward)
        val build = opened(read) as CubesMessageBuild
        assertEquals("WG: Bitte Angebot Elektro prüfen", text(build, R.id.cubesmessage_subject))
        assertEquals("Anhänge (2)", text(build, R.id.attachmentText))
        assertEquals("Gehört zu (1)", text(build, R.id.objectText))
        menu(build, R.id.cubes_message_toolbar, R.id.build_send)
        assertEquals("Mindestens 1 Empfänger muss ausgewählt sein!", ShadowToast.getTextOfLatestToast())
        assertFalse(build.isloading())

        click(build, R.id.cubesmessage_to)
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        val box = picker.findViewById<ViewGroup>(android.R.id.custom).getChildAt(0) as ViewGroup
        val search = box.getChildAt(0) as EditText
        val users = box.getChildAt(1) as ListView
        search.setText("hu")
        assertEquals(1, users.adapter.count)
        users.performItemClick(null, 0, 0)
        search.setText("anna")
        users.performItemClick(null, 0, 0)
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Hans Huber, Anna Berger, ", text(build, R.id.cubesmessage_to))

        val doc = File(app.cacheDir, "Notiz.txt").apply { writeText("Bitte prüfen") }
        menu(build, R.id.cubes_message_toolbar, R.id.build_attach)
        shadowOf(build).receiveResult(shadowOf(build).nextStartedActivity, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(app, "at.ralravex.handycubes.fileprovider", doc)))
        takePhoto(build, R.id.cubes_message_toolbar) { build.tempFile!! }
        assertEquals("Anhänge (4)", text(build, R.id.attachmentText))

        click(build, R.id.attachmentText)
        row(laidOut(build, R.id.attachmentTableView), 0, R.id.item_more).performClick()    // the offer goes, the project stays
        assertEquals("Anhänge (3)", text(build, R.id.attachmentText))
        click(build, R.id.objectText)
        row(laidOut(build, R.id.objectTableView), 0, R.id.item_more).performClick()
        assertEquals("Gehört zu (0)", text(build, R.id.objectText))
        assertEquals(0, build.findViewById<RecyclerView>(R.id.objectTableView).adapter!!.itemCount)

        menu(build, R.id.cubes_message_toolbar, R.id.build_send)
        waitUntil { build.isFinishing }
        val sent = server.objects("CubesMessage").single { it.getString("Label") == "WG: Bitte Angebot Elektro prüfen" }
        assertEquals(listOf(3L, 4L), sent.getJSONArray("Assignments").let { a -> (0 until a.length()).map { a.getJSONObject(it).getLong("User") } })
        val links = server.objects("Connection").filter { it.getLong("SourceObject") == sent.getLong("ID") }.map { server.obj(it.getLong("TargetObject"))!! }
        assertEquals(listOf(100L, "Notiz.txt", build.tempFile!!.name), links.map { if (it.getLong("ID") == 100L) 100L else it.getString("Label") })
        assertEquals("Bitte prüfen", String(Base64.getMimeDecoder().decode(links[1].getString("DataBase64"))))
        assertTrue(server.objects("Connection").none { it.getLong("TargetObject") == sent.getLong("ID") })
    }

    private fun laidOut(a: Activity, id: Int): RecyclerView = a.findViewById<RecyclerView>(id).apply {
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 2000)
    }

    // F4: each list of the Messages 2.0 menu, the unread filter; an internal message (HTML) opens in the reader, marked unread, replied to; opened offline, refreshed
    @Test fun messagesListsAndCubesMessage() {
        val start = start()
        store(JSONObject().put("ID", 600).put("Type", "RalraVex.Data.Base.CubesMessage").put("Description", html))
        val lists = listOf(R.id.inbox, R.id.sent, R.id.drafts, R.id.received, R.id.outbox, R.id.internalinbox).map { item ->
            val a = drawer<MessageActivity>(start, "Nachrichten2.0", item)
            waitUntil { !a.isloading() }
            a to subjects(rows(a, a.list.size))
        }
        assertEquals(listOf("Posteingang", "Gesendete", "Entwürfe", "Empfangene", "Postausgang", "Interner Posteingang"),
            lists.map { it.first.supportActionBar!!.title.toString() })
        val inbox = listOf("Lieferung Ziegel verschoben", "Terminabstimmung Baubesprechung", "Angebot Elektroinstallation Haus A")
        assertEquals(listOf(inbox, listOf("Stundenliste KW 20", "AW: Angebot Elektroinstallation Haus A"), listOf("Mängelliste Haus B"), inbox,
            listOf(), listOf("Kran am Freitag", "Bitte Angebot Elektro prüfen")), lists.map { it.second })
        val internal = lists.last().first
        menu(internal, R.id.email_inbox_toolbar, R.id.inbox_filter)
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.filtermenu_unread, 0)
        assertEquals(listOf("Bitte Angebot Elektro prüfen"), subjects(rows(internal, 1)))
        row(rows(internal, 1), 0, R.id.email_recycler_item).performClick()
        val read = opened(internal) as Reader2
        waitUntil { !read.isloading() }
        assertEquals("Bitte Angebot Elektro prüfen", text(read, R.id.email_read_subject))
        assertEquals("Erika Musterfrau", text(read, R.id.email_read_from))
        assertEquals("Max Mustermann, Hans Huber", text(read, R.id.senderTo))
        assertEquals(html, page(read))
        store(JSONObject().put("ID", 600).put("Type", "RalraVex.Data.Base.CubesMessage").put("AssignmentStatus", 1))   // read elsewhere
        marksUnreadAndReplies(read, R.id.email_preview_toolbar)
        offlineThenRefreshes(2) { drawer<MessageActivity>(start, "Nachrichten2.0", R.id.internalinbox) }
    }

    // F4: the inbox of Messages 2.0 page by page; a mail (HTML) opens in the reader and is replied to
    @Test fun messagesInboxPagesAndOpensMail() {
        val start = start()
        store(JSONObject().put("ID", 502).put("Type", "RalraVex.Data.EMail.EMailMessage").put("BodyHtmlWithEmbeddedImages", html))
        store(*(1..18).map { JSONObject().put("Type", "RalraVex.Data.EMail.EMailMessage").put("Label", "Mail $it").put("Folders", JSONArray().put(30))
            .put("MessageStatus", 2).put("ReceivedTime", "2024-05-01T08:%02d:00".format(it)) }.toTypedArray())
        val inbox = drawer<MessageActivity>(start, "Nachrichten2.0", R.id.inbox)
        scroll(rows(inbox, 20))
        val r = rows(inbox, 21)
        assertEquals("Mail 1", subjects(r)[20])
        row(r, 0, R.id.email_recycler_item).performClick()
        val read = opened(inbox) as Reader2
        waitUntil { !read.isloading() }
        assertEquals("Lieferung Ziegel verschoben", text(read, R.id.email_read_subject))
        assertEquals("max.mustermann@musterbau.example", text(read, R.id.senderTo))
        assertEquals(html, page(read))
        menu(read, R.id.email_preview_toolbar, R.id.reply)
        val build = opened(read) as Build
        assertEquals("AW: Lieferung Ziegel verschoben", text(build, R.id.cubesmessage_subject))
        assertEquals("service@berger-soehne.example, ", text(build, R.id.cubesmessage_to))
    }
}
