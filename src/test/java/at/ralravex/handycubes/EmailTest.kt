package at.ralravex.handycubes

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.support.v4.content.FileProvider
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.CompletionInfo
import android.webkit.WebView
import android.widget.AutoCompleteTextView
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import at.ralravex.handycubes.base.ActivityConnection
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.email.Build
import at.ralravex.handycubes.email.CubesMessageBuild
import at.ralravex.handycubes.email.CubesMessageObject
import at.ralravex.handycubes.email.Draft
import at.ralravex.handycubes.email.EmailObject
import at.ralravex.handycubes.email.Inbox
import at.ralravex.handycubes.email.InstanceHolder
import at.ralravex.handycubes.email.Read
import at.ralravex.handycubes.email.Sent
import at.ralravex.handycubes.utils.UserThread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.Base64

class EmailTest : AppTest() {
    private val max = "max.mustermann"   // the demo login: empty password; inbox 30 holds mails 500-502

    /** Builds a screen as the app would start it, [prep] running on the new instance before onCreate. */
    private fun <T : Activity> screen(cls: Class<T>, intent: Intent = Intent(app, cls), prep: (T) -> Unit = {}): T =
        Robolectric.buildActivity(cls, intent).also { prep(it.get()) }.setup().get()

    /** Logs in as Max; gives the start screen's intent. */
    private fun loginMax(): Intent = shadowOf(login(max, "")).nextStartedActivity

    /** Logs in as Max with the inbox as start screen and opens it; the server answers its first page once it stands. */
    private fun inbox(prep: (Inbox) -> Unit = {}): Inbox {
        prefs.edit().putString("StartApp", "Email").commit()
        val intent = loginMax()
        return synchronized(server) { screen(Inbox::class.java, intent, prep) }
    }


    /** The list of an e-mail screen once it holds [n] rows, laid out so each row is bound. */
    private fun rows(a: Activity, n: Int): RecyclerView {
        val r = a.findViewById<RecyclerView>(R.id.inbox_recycler)
        waitUntil {
            r.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            r.layout(0, 0, 480, 4000)
            r.adapter?.itemCount == n && (0 until n).all { r.findViewHolderForAdapterPosition(it) != null }
        }
        return r
    }

    /** Runs [action]; fails if the app meanwhile sends a request from the UI thread (each connection asks the proxy selector). */
    private fun offUi(action: () -> Unit) {
        val default = ProxySelector.getDefault()
        var onUi = 0
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> { if (Looper.myLooper() == Looper.getMainLooper()) onUi++; return listOf(Proxy.NO_PROXY) }
            override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {}
        })
        try { action() } finally { ProxySelector.setDefault(default) }
        assertEquals("requests sent from the UI thread", 0, onUi)
    }

    /** Lets the app's worker threads end without running the UI thread, so what they post there waits. */
    private fun workersDone() { Thread.sleep(500); Thread.getAllStackTraces().keys.filterIsInstance<UserThread>().forEach { it.join(20000) } }

    /** Pulls a mail list down, as a user does to reload it. */
    private fun refresh(a: Activity) = (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        .get(a.findViewById(R.id.swiperefresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /** The page a web view shows for what it was given: base64 decoded, other data read as a URL (cut at "#", %xx decoded). */
    private fun page(w: WebView) = shadowOf(w).lastLoadData.let { if (it.encoding == "base64") String(Base64.getMimeDecoder().decode(it.data)) else Uri.decode(it.data.substringBefore('#')) }

    /** Changes a field of a stored object on the server, as another client's save does. */
    private fun edit(id: Long, key: String, value: Any) = khttp.post(server.url, data = JSONObject().put("action", "base.saveObjects")
        .put("token", Session.token).put("params", JSONArray().put(JSONObject().put("ID", id).put(key, value))).toString())

    /** Taps an item of the popup menu shown last. */
    private fun popup(item: Int) {
        val p: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(p).onMenuItemClickListener.onMenuItemClick(p.menu.findItem(item))
    }

    // E1: the inbox page by page, the filters, a new mail
    @Test fun inboxPagesFiltersAndStartsNewMail() {
        val inbox = inbox { it.list.pageSize = 2 }
        workersDone()
        assertEquals(0, inbox.list.size)      // the loaded rows join the list on the UI thread, where the adapter reads it
        var r = rows(inbox, 2)
        assertEquals(listOf("Lieferung Ziegel verschoben", "Terminabstimmung Baubesprechung"), subjects(r))
        refresh(inbox)
        assertEquals(0, r.adapter!!.itemCount)
        r = rows(inbox, 2)
        scroll(r)
        r = rows(inbox, 3)
        assertEquals("Angebot Elektroinstallation Haus A", subjects(r)[2])
        menu(inbox, R.id.email_inbox_toolbar, R.id.inbox_filter)
        popup(R.id.filtermenu_today)      // the seed's mails are from May 2024
        assertEquals(0, r.adapter!!.itemCount)
        menu(inbox, R.id.email_inbox_toolbar, R.id.inbox_filter)
        popup(R.id.filtermenu_all)
        assertEquals(3, r.adapter!!.itemCount)
        menu(inbox, R.id.email_inbox_toolbar, R.id.inbox_filter)
        popup(R.id.filtermenu_unread)
        assertEquals(listOf("Lieferung Ziegel verschoben", "Terminabstimmung Baubesprechung"), subjects(rows(inbox, 2)))
        click(inbox, R.id.inbox_create_new)
        val build = next(inbox) as Build
        assertEquals("", text(build, R.id.cubesmessage_subject))
        assertTrue(text(build, R.id.cubesmessage_text).startsWith("Mit freundlichen Grüßen\nMax Mustermann"))
    }

    // E1: read/unread, reply all, remove, Cubes message from a row
    @Test fun inboxRowActions() {
        val inbox = inbox()
        var r = rows(inbox, 3)
        offUi { row(r, 2, R.id.email_recycler_item).performLongClick() }
        waitUntil { server.obj(501)!!.getBoolean("UnRead") && inbox.list[2].unRead }
        offUi { row(r, 1, R.id.email_inbox_replyall).performClick() }
        waitUntil { shadowOf(inbox).peekNextStartedActivity() != null }
        val build = next(inbox) as Build
        assertEquals("AW: Terminabstimmung Baubesprechung", text(build, R.id.cubesmessage_subject))
        assertEquals("office@elektro-wimmer.example, max.mustermann@musterbau.example, ", text(build, R.id.cubesmessage_to))
        assertEquals("erika.musterfrau@musterbau.example, ", text(build, R.id.CC))
        row(r, 0, R.id.folder_empty_swipe).performClick()
        waitUntil { server.obj(502)!!.getJSONArray("Folders").length() == 0 && inbox.list.size == 2 }
        r = rows(inbox, 2)
        row(r, 0, R.id.email_inbox_cubesmessage).performClick()
        waitUntil { shadowOf(inbox).peekNextStartedActivity()?.component?.className == CubesMessageBuild::class.java.name }
        val message = InstanceHolder.getObjectForKey("CubesMessageObject") as CubesMessageObject
        assertEquals("Terminabstimmung Baubesprechung", message.label)
        assertEquals(listOf(500L), message.connectedObjects.map { it.ID })
        assertEquals(listOf(100L), message.reverseConnectedObjects.map { it.ID })
    }

    /** Opens a mail of Max's inbox from its row: 502, 500, 501 top to bottom; [prep] runs once logged in. */
    private fun read(i: Int, prep: () -> Unit = {}): Read {
        val inbox = inbox()
        prep()
        val r = rows(inbox, 3)
        offUi { row(r, i, R.id.email_recycler_item).performClick() }
        waitUntil { shadowOf(inbox).peekNextStartedActivity() != null }
        // started while the server is busy: the mail shows at once, its connected objects come later
        return synchronized(server) { (next(inbox) as Read).also { assertTrue(it.isloading()) } }
    }

    // E2: sent mails page by page, open one, filter
    @Test fun sentPagesOpensAndFilters() {
        loginMax()
        val sent = synchronized(server) { screen(Sent::class.java) { it.list.s.pageSize = 1 } }
        workersDone()
        assertEquals(0, sent.list.size)
        var r = rows(sent, 1)
        assertEquals(listOf("Stundenliste KW 20"), subjects(r))
        scroll(r)
        r = rows(sent, 2)
        assertEquals("AW: Angebot Elektroinstallation Haus A", subjects(r)[1])
        offUi { row(r, 1, R.id.email_recycler_item).performLongClick() }
        waitUntil { server.obj(510)!!.getBoolean("UnRead") && sent.list[1].unRead }
        offUi { row(r, 1, R.id.email_recycler_item).performClick() }
        waitUntil { shadowOf(sent).peekNextStartedActivity() != null }
        assertEquals("office@elektro-wimmer.example", text(next(sent), R.id.senderTo))
        refresh(sent)
        assertEquals(0, r.adapter!!.itemCount)
        rows(sent, 1)
        menu(sent, R.id.email_inbox_toolbar, R.id.inbox_filter)
        popup(R.id.filtermenu_today)
        assertEquals(0, sent.findViewById<RecyclerView>(R.id.inbox_recycler).adapter!!.itemCount)
    }

    // E3: the mails stored on the device, one opened
    @Test fun draftsListStoredMailsAndOpenOne() {
        loginMax()
        for ((id, label) in listOf(520L to "Mängelliste Haus B", 511L to "Stundenliste KW 20"))
            EmailObject().apply { ID = id; this.label = label; bodyText = label }.save(app)
        val drafts = synchronized(app.getDatabase()) { screen(Draft::class.java) }   // the drafts are read once it stands
        workersDone()
        assertEquals(0, drafts.list.size)
        var r = rows(drafts, 2)
        refresh(drafts)
        assertEquals(0, r.adapter!!.itemCount)
        r = rows(drafts, 2)
        assertEquals(listOf("Mängelliste Haus B", "Stundenliste KW 20"), subjects(r))
        row(r, 0, R.id.email_recycler_item).performClick()
        waitUntil { shadowOf(drafts).peekNextStartedActivity() != null }
        assertEquals("bauherr@alpenland.example", text(next(drafts), R.id.senderTo))
    }

    // E4: a new mail: refused without recipient, then recipient picked from the suggestions, CC,
    // a file and a photo, sent; the body typed before picking the file stays
    @Test fun composeWithAttachmentsAndSend() {
        val inbox = inbox()
        click(inbox, R.id.inbox_create_new)
        val c = Robolectric.buildActivity(Build::class.java, shadowOf(inbox).nextStartedActivity).setup()
        val build = c.get()
        menu(build, R.id.cubes_message_toolbar, R.id.build_send)
        assertEquals("Es muss mindestens ein Empfänger angegeben werden", build.findViewById<TextView>(R.id.cubesmessage_to).error)
        assertTrue(server.log.none { it.getString("action") == "base.saveObjects" })

        val to = build.findViewById<AutoCompleteTextView>(R.id.cubesmessage_to)
        to.requestFocus()
        to.append("wimmer")     // typed: the cursor stays at its end
        waitUntil { to.adapter.count == 2 }
        to.showDropDown()       // the field opens it itself on a device; here the window counts as not visible
        to.onCommitCompletion(CompletionInfo(0, 1, null))     // the second suggestion tapped
        assertEquals("office@elektro-wimmer.example, ", to.text.toString())
        click(build, R.id.expandButton)
        type(build, R.id.CC, "erika.musterfrau@musterbau.example")
        type(build, R.id.cubesmessage_subject, "Angebot Haus A")
        type(build, R.id.cubesmessage_text, "Bitte um Rückruf")

        val doc = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Plan.pdf").apply { writeText("%PDF-1.4 Plan") }
        menu(build, R.id.cubes_message_toolbar, R.id.build_attach)
        val pick = shadowOf(build).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        c.pause().stop()
        c.restart()
        shadowOf(build).receiveResult(pick, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(app, "at.ralravex.handycubes.fileprovider", doc)))
        c.resume()
        assertEquals("Bitte um Rückruf", text(build, R.id.cubesmessage_text))

        takePhoto(build, R.id.cubes_message_toolbar) { build.tempFile!! }
        assertEquals("Anhänge (2)", text(build, R.id.attachmentText))

        menu(build, R.id.cubes_message_toolbar, R.id.build_send)
        waitUntil { shadowOf(build).peekNextStartedActivity() != null }
        val mail = server.objects("EMailMessage").single { it.optString("Label") == "Angebot Haus A" }
        assertEquals(mail.getLong("ID"), shadowOf(build).nextStartedActivity.getLongExtra("ID", 0))
        assertEquals("Bitte um Rückruf", mail.getString("BodyText"))
        val recipients = mail.getJSONArray("Recipients")
        assertEquals(listOf("office@elektro-wimmer.example" to "To", "erika.musterfrau@musterbau.example" to "CC"),
            (0 until recipients.length()).map { recipients.getJSONObject(it).let { r -> r.getString("Email") to r.getString("AddressType") } })
        val files = mail.getJSONArray("Attachments").let { a -> (0 until a.length()).map { server.obj(a.getJSONObject(it).getLong("Document"))!! } }
        assertEquals(listOf("Plan.pdf", build.tempFile!!.name), files.map { it.getString("Label") })
        assertEquals("%PDF-1.4 Plan", String(Base64.getMimeDecoder().decode(files[0].getString("DataBase64"))))
    }

    // E4/E5: reply from the reader, the original shown under it; sent, then queued on the connect screen
    @Test fun replyShowsOriginalAndIsQueuedForSending() {
        val read = read(1)
        offUi { menu(read, R.id.email_read_toolbar, R.id.reply) }
        waitUntil { shadowOf(read).peekNextStartedActivity() != null }
        val build = next(read) as Build
        assertEquals("office@elektro-wimmer.example, ", text(build, R.id.cubesmessage_to))
        val html = "<p>Raum #2 ist zu 100% frei</p>"
        edit(500, "BodyHtmlWithEmbeddedImages", html)
        click(build, R.id.dotdotdotText)
        waitUntil { text(build, R.id.dotdotdotText).startsWith("-----Ursprüngliche Nachricht-----\nVon: karl.wimmer@privat.example") }
        assertTrue(text(build, R.id.dotdotdotText).endsWith("Betreff: Terminabstimmung Baubesprechung"))
        assertEquals(html, page(build.findViewById(R.id.webviewOrigin)))
        menu(build, R.id.cubes_message_toolbar, R.id.build_send)
        waitUntil { shadowOf(build).peekNextStartedActivity() != null }
        val connect = next(build) as ActivityConnection
        click(connect, R.id.connect)
        waitUntil { shadowOf(connect).peekNextStartedActivity()?.component?.className == Inbox::class.java.name }
        val mail = server.objects("EMailMessage").single { it.optString("Label") == "AW: Terminabstimmung Baubesprechung" }
        assertEquals(500L, mail.getLong("EMailMessageParentID"))
        assertEquals(1, mail.getInt("MessageStatus"))
    }

    // E5: the mail read, its attachment downloaded, marked unread, forwarded, removed from the inbox
    @Test fun readShowsMailDownloadsAttachmentAndActs() {
        val html = "<p>Raum #2 ist zu 100% frei</p>"
        val read = read(1) { edit(500, "BodyHtmlWithEmbeddedImages", html) }
        waitUntil { !server.obj(500)!!.getBoolean("UnRead") && !read.isloading() }
        assertEquals(html, page(read.findViewById(R.id.email_webview)))
        assertEquals("Terminabstimmung Baubesprechung", text(read, R.id.email_read_subject))
        assertEquals("Karl Wimmer\nkarl.wimmer@privat.example", text(read, R.id.email_read_from))
        assertEquals("max.mustermann@musterbau.example", text(read, R.id.senderTo))
        assertEquals("erika.musterfrau@musterbau.example", text(read, R.id.rightText))
        assertEquals("Anhänge (1)", text(read, R.id.attachmentText))
        click(read, R.id.attachmentText)
        (read.findViewById<TableLayout>(R.id.attachmentTableView).getChildAt(0) as TableRow).getChildAt(0).performClick()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitUntil { nm.allNotifications.isNotEmpty() }
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Protokoll_Baubesprechung.txt")
        assertTrue(file.readText().startsWith("Protokoll Baubesprechung"))
        assertEquals("content", shadowOf(nm.allNotifications[0].contentIntent).savedIntent.data!!.scheme)

        menu(read, R.id.email_read_toolbar, R.id.email_preview_read_menu)
        popup(R.id.email_read_markasunread)
        waitUntil { server.obj(500)!!.getBoolean("UnRead") }
        menu(read, R.id.email_read_toolbar, R.id.email_preview_read_menu)
        offUi { popup(R.id.email_read_forward) }
        waitUntil { shadowOf(read).peekNextStartedActivity() != null }
        val forward = next(read) as Build
        assertEquals("WG: Terminabstimmung Baubesprechung", text(forward, R.id.cubesmessage_subject))
        assertEquals("", text(forward, R.id.cubesmessage_to))
        menu(read, R.id.email_read_toolbar, R.id.email_preview_read_menu)
        popup(R.id.email_read_removeinbox)
        waitUntil { server.obj(500)!!.getJSONArray("Folders").length() == 0 }
    }

    // E6: connect a mail to a project and an address, a security folder, a user to notify
    @Test fun connectMailToObjectsFoldersAndUsers() {
        val read = read(1)
        waitUntil { CubeUser.getAllUsersWithoutImage(app).size >= 2 }
        val token = Session.token
        Session.token = "abgelaufen"                     // the searches fail: the screen opens; the send fails: the user is told
        menu(read, R.id.email_read_toolbar, R.id.homeAsUp)
        val failed = next(read) as ActivityConnection
        click(failed, R.id.connect)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Fehler beim senden des Objekts" }
        assertEquals(View.INVISIBLE, failed.findViewById<View>(R.id.loading).visibility)
        Session.token = token
        menu(read, R.id.email_read_toolbar, R.id.homeAsUp)
        val connect = next(read) as ActivityConnection
        fun tap(list: Int, label: String) = connect.findViewById<ListView>(list).let { l ->
            (0 until l.adapter.count).map { l.adapter.getView(it, null, l) }.single { it.findViewById<TextView>(R.id.text).text == label }.performClick() }
        tap(R.id.checklistNeighbor, "Wimmer Karl")
        tap(R.id.checklistFav, "Bürogebäude Lindenstraße")
        tap(R.id.permissionListView, "Projektleitung")
        type(connect, R.id.benachtichtigungs_field, "Erika Musterfrau, ")
        click(connect, R.id.connect)
        waitUntil { connect.isFinishing }
        val note = server.objects("CubesMessage").single { it.optString("Label") == "Neu: Terminabstimmung Baubesprechung" }
        assertEquals(2L, note.getJSONArray("Assignments").getJSONObject(0).getLong("User"))
        val sources = server.objects("Connection").filter { it.getLong("TargetObject") == 500L }.map { it.getLong("SourceObject") }
        assertEquals(setOf(100L, 101L, 222L, note.getLong("ID")), sources.toSet())
        assertEquals(850L, server.obj(500)!!.getJSONArray("SecurityFolders").getLong(0))
    }
}
