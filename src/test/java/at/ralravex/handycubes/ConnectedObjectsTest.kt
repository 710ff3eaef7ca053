/*
 * Exercises, with Robolectric, the screens that list, open and inspect objects connected to a
 * source object. Each test signs in and may store extra objects on the server through a
 * base.saveObjects request carrying the session token. It then starts a screen, drives its views
 * and judges the outcome by view texts, started intents, posted notifications and the server's
 * request log. list starts the paged list with the sourceID and typeName extras and returns once
 * the expected number of objects has arrived. rows idles the main looper so layout runs before
 * children are read, and drawer waits for the connected-types adapter before reading its labels.
 */
package at.ralravex.handycubes

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import at.ralravex.handycubes.base.ActivitiyConnectedObjects
import at.ralravex.handycubes.base.ActivityBaseObject
import at.ralravex.handycubes.base.MobileCubesView
import at.ralravex.handycubes.base.NFC
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.base.StartParameters
import at.ralravex.handycubes.email.CubesMessageObject
import at.ralravex.handycubes.email.CubesMessageRead
import at.ralravex.handycubes.email.EmailObject
import at.ralravex.handycubes.email.InstanceHolder
import at.ralravex.handycubes.email.Read
import at.ralravex.handycubes.statusReport.StatusReportCheckList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import java.io.File
import java.time.Duration
import java.util.Base64

class ConnectedObjectsTest : AppTest() {
    /**
     * Type name written into every stored document and passed as typeName, so the saved documents
     * are the ones the list and the drawers count.
     */
    private val DOC = "RalraVex.Data.Dms.Document"

    /** Base installs a crash handler that recreates its screen: it must not reach into the next test. */

    /** Logs in; the start screen the login opens is not wanted here. */
    private fun signIn() = assertNotNull(shadowOf(login()).nextStartedActivity)

    /** Stores objects on the stand-in, as other clients of the business server would. */
    private fun save(objects: List<String>) = khttp.post(server.url,
        data = """{"action":"base.saveObjects","token":"${Session.token}","params":[${objects.joinToString(",")}]}""")
    /**
     * Builds one document as JSON with a fixed default Base64 payload; ReverseConnectedObjects
     * [100] links it back to object 100, so list(100, DOC, n) includes it.
     */
    private fun doc(label: String, data: String = "SGFsbG8=") =
        """{"Type":"$DOC","TypeLabel":"Dokument","Label":"$label","DataBase64":"$data","ReverseConnectedObjects":[100]}"""

    /** The objects of one type connected to [source], started as the drawer starts it. */
    private fun list(source: Long, type: String, count: Int): ActivitiyConnectedObjects {
        // These are the same two extras the read screen's drawer puts on its intent, as
        // readScreensShowConnectedTypesInTheRightDrawer asserts.
        val a = start(ActivitiyConnectedObjects::class.java, Intent(app, ActivitiyConnectedObjects::class.java)
            .putExtra("sourceID", source).putExtra("typeName", type))
        // Returns only when the list holds exactly count objects, so callers pass the size of the
        // first page the server sends, not the total.
        waitUntil { a.connectedObjectList.size == count }
        return a
    }

    /** Lays the screen out (a frame passes) and gives the rows of a list. */
    private fun rows(a: Activity, id: Int): List<View> {
        // Advancing the main looper by 100 ms runs the posted layout and adapter work; without it
        // the RecyclerView may have no children yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val r = a.findViewById<RecyclerView>(id)
        // Only the children laid out at that moment are returned, so rows outside the visible area
        // are missing.
        return (0 until r.childCount).map { r.getChildAt(it) }
    }
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * Throws NoSuchElementException when no visible row carries that label.
     */
    private fun row(a: Activity, label: String) = rows(a, R.id.inbox_recycler).first { text(it, R.id.item_filename) == label }
    private fun drawer(a: Activity): List<String> {
        // The drawer's adapter is set only after the connected types have loaded; reading earlier
        // would find no rows.
        waitUntil { a.findViewById<RecyclerView>(R.id.connectedObjectsRecycler).adapter != null }
        return rows(a, R.id.connectedObjectsRecycler).map { text(it, R.id.textField) }
    }

    @Test fun pagesAndRefreshesTheObjectsOfOneType() {
        signIn()
        // The assertions below expect 25 documents in all: these 22 plus three more connected to
        // object 100, of which the first page shows 20.
        save((1..22).map { doc("Plan_%02d.pdf".format(it)) })
        val docs = list(100, DOC, 20)
        // Lays the list out once so the later scroll has rows to move.
        rows(docs, R.id.inbox_recycler)
        assertEquals("Dokument", docs.supportActionBar!!.title)
        // Scrolling far past the end makes the list fetch more, which brings the remaining 5 and
        // the adapter to 25 items.
        docs.findViewById<RecyclerView>(R.id.inbox_recycler).scrollBy(0, 100000)
        waitUntil { docs.findViewById<RecyclerView>(R.id.inbox_recycler).adapter!!.itemCount == 25 }
        // Distinct IDs show that the second load adds new objects rather than repeating the first
        // page.
        assertEquals(25, docs.connectedObjectList.map { it.ID }.toSet().size)
        // The search that loaded the extra items carried Page 1 in its first parameter object.
        assertEquals(1, server.log.last { it.getString("action") == "base.search" }.getJSONArray("params").getJSONObject(0).getInt("Page"))

        // Saved before the refresh, so the refreshed first page must show it.
        save(listOf(doc("Aushang.pdf")))
        // The refresh listener is read out of SwipeRefreshLayout's private mListener field by
        // reflection and called directly, which is what a swipe gesture would trigger.
        val swipe = docs.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // After the refresh the list holds only the first page again, 20 objects, with the new
        // document first.
        waitUntil { docs.connectedObjectList.size == 20 && docs.connectedObjectList[0].label == "Aushang.pdf" }
        assertEquals("Aushang.pdf", text(rows(docs, R.id.inbox_recycler)[0], R.id.item_filename))
    }

    @Test fun openingADocumentDownloadsItOrInstallsAnApk() {
        signIn()
        // A short byte array stored as the document's payload under an .apk name; the installer
        // intent must deliver exactly these bytes.
        val apk = byteArrayOf(0x50, 0x4b, 3, 4, 1, 2)
        save(listOf(doc("handyCubes.apk", Base64.getEncoder().encodeToString(apk))))
        // Four documents: the three connected to object 100 plus this one.
        val docs = list(100, DOC, 4)

        // Tapping a PDF writes its bytes to the public Downloads folder and posts a notification.
        row(docs, "Bauplan_Erdgeschoss.pdf").performClick()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        waitUntil { notifications.allNotifications.isNotEmpty() }
        val pdf = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Bauplan_Erdgeschoss.pdf")
        // The saved file must equal server object 400's payload; the MIME decoder tolerates line
        // breaks in the Base64 text.
        assertArrayEquals(Base64.getMimeDecoder().decode(server.obj(400)!!.getString("DataBase64")), pdf.readBytes())
        // The notification's tap intent carries a content URI, and reading it through the content
        // resolver gives the same bytes as the file.
        val view = shadowOf(notifications.allNotifications[0].contentIntent).savedIntent
        assertEquals("content", view.data!!.scheme)
        assertEquals(pdf.readBytes().toList(), app.contentResolver.openInputStream(view.data!!)!!.readBytes().toList())

        // A document named .apk instead starts the package installer with the package-archive MIME
        // type.
        row(docs, "handyCubes.apk").performClick()
        // The install activity starts asynchronously, so the test waits for it before taking it.
        waitUntil { shadowOf(docs).peekNextStartedActivity() != null }
        val install = shadowOf(docs).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(apk.toList(), app.contentResolver.openInputStream(install.data!!)!!.readBytes().toList())
    }

    @Test fun openingOtherObjectsShowsThemInTheirReader() {
        signIn()
        // After this save the mail list for object 100 is expected to hold two entries.
        save(listOf("""{"ID":100,"ConnectedObjects":[601]}"""))
        val mails = list(100, "RalraVex.Data.EMail.EMailMessage", 2)
        // The row is found by the label of server object 500, so the opened mail must be that
        // object.
        row(mails, server.obj(500)!!.getString("Label")).performClick()
        val read = shadowOf(mails).nextStartedActivity
        assertEquals(Read::class.java.name, read.component!!.className)
        assertEquals(500L, read.getLongExtra("ID", 0))
        // Besides the ID extra, the mail is handed over under the key EmailRead.
        assertEquals(500L, (InstanceHolder.getObjectForKey("EmailRead") as EmailObject).ID)

        val messages = list(100, "RalraVex.Data.Base.CubesMessage", 1)
        row(messages, "Kran am Freitag").performClick()
        assertEquals(CubesMessageRead::class.java.name, shadowOf(messages).nextStartedActivity.component!!.className)
        // Messages open in CubesMessageRead and are handed over under the key CubesMessageObject.
        assertEquals("Kran am Freitag", (InstanceHolder.getObjectForKey("CubesMessageObject") as CubesMessageObject).label)

        val addresses = list(100, "RalraVex.Data.Crm.Address", 4)
        row(addresses, "Elektro Wimmer GmbH").performClick()
        // Addresses open the generic object inspector, which shows the address's ID and label as
        // fields.
        val address = next(addresses)
        assertTrue(address is ActivityBaseObject)
        assertEquals("200", text(address.findViewById<View>(R.id.ID), R.id.textviewtext))
        assertEquals("Elektro Wimmer GmbH", text(address.findViewById<View>(R.id.Label), R.id.textviewtext))
    }

    @Test fun inspectsAnObjectWithItsConnectedTypesAndOwners() {
        signIn()
        // The inspector takes its object from the InstanceHolder key BaseObject, so it is put
        // there before the screen starts.
        InstanceHolder.addObjectForKey(BaseObject().apply { ID = 100; label = "Wohnanlage Sonnenhang"; type = "RalraVex.Data.Pms.Project" }, "BaseObject")
        val project = start(ActivityBaseObject::class.java)
        assertEquals("RalraVex.Data.Pms.Project", text(project.findViewById<View>(R.id.Type), R.id.textviewtext))
        // Each drawer entry is a type label followed by the count of connected objects of that
        // type in brackets.
        assertEquals(listOf("Adresse(4)", "Dokument(3)", "E-Mail-Nachrichten(2)", "Modul(1)"), drawer(project))
        val owners = project.findViewById<TextView>(R.id.objectText)
        // The owners link shows how many objects this one belongs to; tapping it fills the table
        // with one row per owner.
        assertEquals("Gehört zu (3)", owners.text.toString())
        owners.performClick()
        val table = project.findViewById<android.widget.TableLayout>(R.id.objectTableView)
        assertEquals(3, table.childCount)
        // Each table row wraps the item view as its first child, which holds the owner's label.
        val owner = (0 until table.childCount).map { (table.getChildAt(it) as android.view.ViewGroup).getChildAt(0) }
            .first { text(it, R.id.item_filename) == "Wohnbau Alpenland GmbH" }
        owner.performClick()
        // The owner opens in a new inspector, whose drawer links back to exactly one project.
        val address = next(project)
        assertEquals("210", text(address.findViewById<View>(R.id.ID), R.id.textviewtext))
        assertEquals(listOf("Projekt(1)"), drawer(address))
    }

    @Test fun withoutAnObjectTheInspectorClosesUnasked() {
        signIn()
        if (InstanceHolder.hasObject("BaseObject")) InstanceHolder.getObjectForKey("BaseObject")
        // Only requests sent after this point are checked, so the login's traffic does not count.
        val before = server.log.size
        val screen = start(ActivityBaseObject::class.java)
        // The inspector finishes during start because no object was handed to it.
        assertTrue(screen.isFinishing)
        // It also loads nothing from the server before closing.
        assertTrue(server.log.drop(before).none { it.getString("action") in setOf("base.executecubeaction", "base.getdataobject") })
    }

    @Test fun readScreensShowConnectedTypesInTheRightDrawer() {
        signIn()
        // The message with ID 600 is loaded and handed over under the key the read screen reads.
        InstanceHolder.addObjectForKey(CubesMessageObject.getCubesMessageObjectByID(app, 600), "CubesMessageObject")
        val message = start(CubesMessageRead::class.java)
        assertEquals(listOf("Dokument(1)", "Projekt(1)"), drawer(message))
        // The first drawer entry, the documents, opens the connected-objects list for message 600
        // and the document type.
        rows(message, R.id.connectedObjectsRecycler)[0].performClick()
        val docs = shadowOf(message).nextStartedActivity
        assertEquals(ActivitiyConnectedObjects::class.java.name, docs.component!!.className)
        assertEquals(600L, docs.getLongExtra("sourceID", 0))
        assertEquals(DOC, docs.getStringExtra("typeName"))

        // The read screen of the email2 package gets its object as StartParameters in the
        // startparameters extra instead of through InstanceHolder.
        val params = StartParameters().apply { id = 600; type = "RalraVex.Data.Base.CubesMessage" }
        val message2 = start(at.ralravex.handycubes.email2.CubesMessageRead::class.java,
            Intent(app, at.ralravex.handycubes.email2.CubesMessageRead::class.java).putExtra("startparameters", params))
        assertEquals(listOf("Dokument(1)", "Projekt(1)"), drawer(message2))

        // Connects mail 501 to objects 400 and 403, so its drawer counts two documents.
        save(listOf("""{"ID":501,"ConnectedObjects":[400,403]}"""))
        InstanceHolder.addObjectForKey(EmailObject().apply { ID = 501 }, "EmailRead")
        // The mail read screen receives both the ID extra and the object under the key EmailRead.
        val mail = start(Read::class.java, Intent(app, Read::class.java).putExtra("ID", 501L))
        assertEquals(listOf("Dokument(2)"), drawer(mail))
    }

    @Test fun partsNothingStartsAreRegisteredAndRun() {
        signIn()
        // NFC hardware and the NFC system feature are reported as present before the NFC service
        // is started.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        for (part in listOf(MobileCubesView::class.java, StatusReportCheckList::class.java))
            // resolveActivity returns non-null only for activities the manifest declares.
            assertNotNull(app.packageManager.resolveActivity(Intent(app, part), 0))
        assertNotNull(app.packageManager.resolveService(Intent(app, NFC::class.java), 0))
        // Robolectric records a started service without creating it, so the recorded intent is
        // used to build and create it by hand.
        app.startService(Intent(app, NFC::class.java))
        val started = shadowOf(app).nextStartedService
        val nfc = Robolectric.buildService(NFC::class.java, started).create()
        // START_STICKY is returned both for the intent that started the service and for a null
        // intent.
        assertEquals(android.app.Service.START_STICKY, nfc.get().onStartCommand(started, 0, 1))
        assertEquals(android.app.Service.START_STICKY, (nfc.get() as android.app.Service).onStartCommand(null, 0, 2))   // recreated by the system
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Starting the service posts a notification with ID 123 whose title reports a sent time
        // record.
        assertEquals("Zeiterfassung an Musterbau GmbH gesendet.",
            notifications.getNotification(123).extras.getString("android.title"))

        val web = start(MobileCubesView::class.java)
        // The web view loads its page asynchronously, so the test waits until a URL has been
        // loaded.
        waitUntil { shadowOf(web.findViewById<WebView>(R.id.mobileCubesWebView)).lastLoadedUrl != null }
        val url = shadowOf(web.findViewById<WebView>(R.id.mobileCubesWebView)).lastLoadedUrl
        // The URL keeps the server address up to /ClientApi and opens the main navigation with a
        // cd parameter.
        assertTrue(url.startsWith(server.url.substringBefore("/ClientApi")) && url.contains("/ClientApi/ShowMainNavigation?cd="))

        val checklist = start(StatusReportCheckList::class.java)
        // The checklist screen stays open when started on its own.
        assertFalse(checklist.isFinishing)
    }
}
