/*
 * Drives the status report flow: search by label and type, QR scan, filling the checklist, media
 * packages from the gallery and the camera, and the finish screen whose report the upload queue
 * sends. FileImageDecoder sends descriptor-based image decoding to ShadowImageDecoder's
 * input-stream path, so that setImageURI can show the picked JPEG files. The helpers idle the
 * looper and lay RecyclerViews out at a fixed size, so rows exist as children before they are
 * read. Session.token is swapped to an invalid value to make the server refuse requests and is
 * then restored. Results are checked on screen titles, toasts, local sync flags and the objects
 * the server stored.
 */
package at.ralravex.handycubes

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.RadioButton
import android.widget.SearchView
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import at.ralravex.handycubes.base.ActivityChecklist
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.statusReport.StatusReportFiles
import at.ralravex.handycubes.statusReport.StatusReportFinish
import at.ralravex.handycubes.statusReport.StatusReportQR
import at.ralravex.handycubes.statusReport.StatusReportSearch
import at.ralravex.handycubes.utils.SyncQue
import com.coursion.freakycoder.mediapicker.galleries.Gallery
import com.google.zxing.Result
import org.jetbrains.anko.db.select
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageDecoder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.InputStream
import java.time.Duration
import javax.imageio.ImageIO

/** ImageView.setImageURI opens files by a descriptor form that Robolectric's ImageDecoder lacks on SDK 35. */
@Implements(value = ImageDecoder::class, isInAndroidSdk = false)
class FileImageDecoder : ShadowImageDecoder() {
    companion object {
        /**
         * Builds the decoder through ShadowImageDecoder's private ImageDecoder_nCreateInputStream,
         * which is reached by reflection with isAccessible. It is given a stream over the
         * descriptor and a 16 KiB buffer.
         */
        @JvmStatic @Implementation
        fun nCreate(fd: FileDescriptor, length: Long, preferAnimation: Boolean, src: ImageDecoder.Source): ImageDecoder =
            ShadowImageDecoder::class.java.getDeclaredMethod("ImageDecoder_nCreateInputStream", InputStream::class.java, ByteArray::class.java, ImageDecoder.Source::class.java)
                .apply { isAccessible = true }.invoke(null, FileInputStream(fd), ByteArray(16384), src) as ImageDecoder
    }
}

@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = [FileImageDecoder::class])
class StatusReportTest : AppTest() {
    /**
     * Idles one second of looper time for posted updates, then measures unconstrained and lays out
     * at 1080×5000, so every row is attached and can be read as a child.
     */
    private fun rows(r: RecyclerView): List<View> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); r.measure(0, 0); r.layout(0, 0, 1080, 5000); return (0 until r.childCount).map { r.getChildAt(it) } }
    /**
     * Returns the first row whose tv_name text equals the label; first throws
     * NoSuchElementException if no row has it.
     */
    private fun row(r: RecyclerView, label: String) = rows(r).first { it.findViewById<CheckedTextView>(R.id.tv_name).text == label }
    private fun title(a: Activity) = (a as android.support.v7.app.AppCompatActivity).supportActionBar!!.title
    /**
     * The forward item lives on a different toolbar id on each screen, so the caller passes that
     * id.
     */
    private fun forward(a: Activity, toolbar: Int) = a.findViewById<Toolbar>(toolbar).menu.performIdentifierAction(R.id.forward, 0)
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    /**
     * Writes a 40×30 RGB JPEG into the app's external files directory and returns its path, in the
     * form the gallery result carries.
     */
    private fun jpeg(name: String) = File(app.getExternalFilesDir(null), "$name.jpg").apply { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", this) }.path
    /**
     * The real sleep gives background threads time to post their results before the looper runs
     * them.
     */
    private fun settle() { Thread.sleep(500); idle() }
    /** A finger's tap on the label of a tree row. */
    private fun tapLabel(row: View) {
        // Adds the left and top of the label and of each ancestor up to the row, which turns the
        // label's centre into row coordinates.
        var v: View = row.findViewById(R.id.tv_name); var x = v.width / 2f; var y = v.height / 2f
        while (v !== row) { x += v.left; y += v.top; v = v.parent as View }
        // Down and up are sent at that point so the row's own touch handling decides what was hit,
        // unlike performClick on the row.
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) row.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x, y, 0))
        idle()
    }

    private fun searchScreen(): StatusReportSearch {
        prefs.edit().putString("StartApp", "StatusReport").commit()
        return loggedIn() as StatusReportSearch
    }

    /** Types and submits a search (a request for each) and gives the rows shown. */
    private fun find(s: StatusReportSearch, text: String): List<View> {
        // Counts base.search requests in the server log; each submitted query is expected to send
        // two of them.
        val searches = { server.log.count { it.getString("action") == "base.search" } }
        val before = searches()
        s.findViewById<SearchView>(R.id.searchView).setQuery(text, true)
        waitUntil { searches() == before + 2 }
        settle()
        return rows(s.findViewById(R.id.textView5))
    }

    private fun labels(rows: List<View>) = rows.map { it.findViewById<TextView>(R.id.text).text.toString() }

    private fun openChecklist(): ActivityChecklist {
        val s = searchScreen()
        // The first match for "Heiz" has a checklist, so it opens ActivityChecklist; the test then
        // waits for the tree's adapter.
        find(s, "Heiz")[0].performClick()
        return (next(s) as ActivityChecklist).also { c -> waitUntil { c.findViewById<RecyclerView>(R.id.tv).adapter != null } }
    }

    /** Adds a media package named [name] from the gallery (the picker returns [paths]). */
    private fun galleryPackage(files: StatusReportFiles, name: String, vararg paths: String) {
        click(files, R.id.addMedia)
        val media = dialog()
        media.findViewById<EditText>(R.id.textbeschreibung).setText(name)
        // The photo slot opens a second dialog offering gallery or camera, and the name field is
        // read when the positive button saves the package.
        media.findViewById<View>(R.id.photoadd1).performClick()
        dialog().findViewById<View>(R.id.galeryselect).performClick()
        val pick = shadowOf(files).nextStartedActivityForResult
        assertEquals(Gallery::class.java.name, pick.intent.component!!.className)
        // Answers the picker with RESULT_OK and a "result" list of file paths.
        shadowOf(files).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra("result", arrayListOf(*paths)))
        media.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }


    @Test fun findObjectByLabelWithinItsType() {
        val s = searchScreen()
        assertEquals(listOf("Heizungsanlage Haus A"), labels(find(s, "Heiz")))
        // Position 1 of the spinner switches the search to projects.
        s.findViewById<Spinner>(R.id.spinner).setSelection(1)
        idle()
        val projects = find(s, "an")
        assertEquals(listOf("Sanierung Volksschule Au", "Wohnanlage Sonnenhang"), labels(projects))
        projects[1].performClick()
        // a project without a checklist goes straight to the media packages
        assertEquals("Wohnanlage Sonnenhang", title(next(s) as StatusReportFiles))
        // a failed search leaves the list and hides the loading overlay
        Session.token = "abgelaufen"
        s.findViewById<SearchView>(R.id.searchView).setQuery("Wohn", true)
        // The test waits until the server has logged the token error for the new query.
        waitUntil { server.log.last().getString("error").contains("token") }
        settle()
        assertEquals(View.INVISIBLE, s.findViewById<View>(R.id.loading).visibility)
        // The failed query keeps the two project rows from before.
        assertEquals(2, s.findViewById<RecyclerView>(R.id.textView5).adapter!!.itemCount)
    }

    @Test fun scanObjectQrCodeOpensItsMediaPackages() {
        val s = searchScreen()
        // With the camera permission denied, the QR screen must request it.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        click(s, R.id.floatingActionButton)
        val qr = next(s) as StatusReportQR
        assertEquals(Manifest.permission.CAMERA, shadowOf(qr).lastRequestedPermission.requestedPermissions[0])
        qr.handleResult(Result("kein Objekt", null, null, null))
        // Text that is not an object ID does not leave the QR screen.
        assertEquals(StatusReportQR::class.java.name, lastStarted()!!.component!!.className)
        // The ID 651 opens that object's media packages, titled with its label.
        qr.handleResult(Result("651", null, null, null))
        val files = next(qr) as StatusReportFiles
        waitUntil { title(files) == "Aufzug Haus B" }
        forward(files, R.id.toolbar)
        assertEquals("Aufzug Haus B", title(next(files) as StatusReportFinish))
    }

    @Test fun fillChecklistThenForward() {
        val c = openChecklist()
        val tree = c.findViewById<RecyclerView>(R.id.tv)
        assertEquals("Checklist", title(c))
        row(tree, "Druckprobe").performClick()
        row(tree, "nicht bestanden").findViewById<RadioButton>(R.id.radioButton).performClick()
        // Choosing "bestanden" unchecks "nicht bestanden" in the same group, which is asserted
        // after the folding below.
        row(tree, "bestanden").findViewById<RadioButton>(R.id.radioButton).performClick()
        row(tree, "Einweisung Betreiber erfolgt").findViewById<CheckBox>(R.id.checkBox).performClick()
        row(tree, "Einweisung Betreiber erfolgt").findViewById<EditText>(R.id.comment).setText("Hr. Maier")
        // Heizkessel is unfolded, one of its checkboxes is set, and it is folded again.
        row(tree, "Heizkessel").performClick()
        row(tree, "Abgasanlage dicht").findViewById<CheckBox>(R.id.checkBox).performClick()
        row(tree, "Heizkessel").performClick()
        assertFalse(row(tree, "nicht bestanden").findViewById<RadioButton>(R.id.radioButton).isChecked)
        row(tree, "Druckprobe").performClick()                     // folded: the views of its radio rows are free for other rows
        row(tree, "Heizkessel").performClick()                     // the rows below it are drawn again in such views
        tapLabel(row(tree, "Druckprobe"))                          // a tap on a folder's label unfolds it
        assertFalse(rows(tree).none { it.findViewById<CheckedTextView>(R.id.tv_name).text == "bestanden" })
        forward(c, R.id.toolbar3)
        val files = next(c) as StatusReportFiles
        assertEquals("Heizungsanlage Haus A", title(files))
        val entries = files.qualityCheckObject.checklist!!.Entries
        // The checklist keeps all seven entries, with the checked flags and comments set in the
        // tree.
        assertEquals(7, entries.size)
        assertEquals(listOf("Abgasanlage dicht", "Einweisung Betreiber erfolgt", "bestanden"), entries.filter { it.checked }.map { it.label }.sorted())
        assertEquals(listOf("Einweisung Betreiber erfolgt" to "Hr. Maier"), entries.filter { it.comment.isNotEmpty() }.map { it.label to it.comment })
    }

    @Test fun collectMediaPackagesFromGalleryAndCamera() {
        val s = searchScreen()
        click(s, R.id.floatingActionButton)
        val qr = next(s) as StatusReportQR
        qr.handleResult(Result("650", null, null, null))
        val files = next(qr) as StatusReportFiles
        galleryPackage(files, "Kessel", jpeg("a"), jpeg("b"))
        // the camera: an app that takes the picture where it is asked to
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        click(files, R.id.addMedia)
        val media = dialog()
        media.findViewById<View>(R.id.photoadd1).performClick()
        dialog().findViewById<View>(R.id.cameraselect).performClick()
        val shot = shadowOf(files).nextStartedActivityForResult
        // Writes a JPEG to the EXTRA_OUTPUT uri, as a camera app would, before the result is
        // returned.
        app.contentResolver.openOutputStream(shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(File(jpeg("c")).readBytes()) }
        shadowOf(files).receiveResult(shot.intent, Activity.RESULT_OK, null)
        media.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val packages = rows(files.findViewById(R.id.mediapackagerecycler))
        assertEquals(2, packages.size)
        assertEquals("Kessel", packages[1].findViewById<TextView>(R.id.textbeschreibung3).text.toString())
        // Skipping the first folder leaves the camera package with one item and the package named
        // Kessel with two.
        assertEquals(listOf(1, 2), files.qualityCheckObject.folders.drop(1).map { it.items.size })
        forward(files, R.id.toolbar)
        // The finish screen receives three folders: the first one plus the two packages.
        assertEquals(3, (next(files) as StatusReportFinish).statusReportObject.folders.size)
        // in a list taller than the screen, scrolling reuses rows: each shows its own package's thumbnails
        galleryPackage(files, "Pumpe", jpeg("d"), jpeg("e"), jpeg("f"))
        galleryPackage(files, "Speicher", jpeg("g"))
        val r = files.findViewById<RecyclerView>(R.id.mediapackagerecycler)
        val seen = mutableSetOf<Pair<String, Int>>()
        // A height of 10 pixels keeps only one or two rows attached, so scrolling has to reuse row
        // views for other packages.
        r.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY)); r.layout(0, 0, 1080, 10)
        // Scrolls 40 steps of 20 pixels down and then 40 up. At each step it records, for every
        // attached row, its label and the number of thumbnail cells across its table rows.
        for (dy in List(40) { 20 } + List(40) { -20 }) { r.scrollBy(0, dy); (0 until r.childCount).map(r::getChildAt).forEach { v -> seen += v.findViewById<TextView>(R.id.textbeschreibung3).text.toString() to
            v.findViewById<TableLayout>(R.id.tablelayout_items).let { t -> (0 until t.childCount).sumOf { (t.getChildAt(it) as TableRow).childCount } } } }
        // The pairs seen must equal the packages' label and item-count pairs, so a reused row that
        // shows another package's thumbnails would add a pair that does not belong.
        assertEquals(files.qualityCheckObject.folders.drop(1).map { it.label to it.items.size }.toSet(), seen)
    }

    @Test fun finishSavesReportThatTheQueueUploads() {
        val c = openChecklist()
        row(c.findViewById(R.id.tv), "Einweisung Betreiber erfolgt").apply {
            findViewById<CheckBox>(R.id.checkBox).performClick()
            findViewById<EditText>(R.id.comment).setText("Hr. Maier")
        }
        forward(c, R.id.toolbar3)
        val files = next(c) as StatusReportFiles
        galleryPackage(files, "Kessel", jpeg("a"), jpeg("b"))
        forward(files, R.id.toolbar)
        // Receiver names resolve against the local users, so at least three must be stored before
        // the finish screen is used.
        waitUntil { CubeUser.getAllUsersWithoutImage(app).size >= 3 }
        val finish = next(files) as StatusReportFinish
        type(finish, R.id.statusreport_information, "Abnahme ohne Mängel")
        // A name that matches no user gives no receiver, so saving shows a toast and the screen
        // stays open.
        type(finish, R.id.qualitycheck_to, "Niemand")
        click(finish, R.id.buttonsave)
        assertEquals("Mindestens 1 Empfänger muss ausgewählt sein!", ShadowToast.getTextOfLatestToast())
        assertFalse(finish.isFinishing)
        // The two names separated by commas resolve to users 1 and 3, the receivers asserted on
        // the server.
        type(finish, R.id.qualitycheck_to, "Max Mustermann, Hans Huber, ")
        click(finish, R.id.buttonsave)
        assertEquals(StatusReportSearch::class.java.name, shadowOf(finish).nextStartedActivity.component!!.className)
        // Reads the Sync column of the local BASEOBJECT row that holds the status report entry.
        val sync = { app.getDatabase().use { select("BASEOBJECT", "Sync").whereArgs("Type = 'RalraVex.Data.Tms.StatusReportEntry'").exec { moveToFirst(); getInt(0) } } }
        assertEquals(SyncQue.WAITFORSYNC, sync())
        // a run the server refuses leaves the report queued for the next one
        val token = Session.token
        Session.token = "abgelaufen"
        syncRound()
        assertEquals(SyncQue.WAITFORSYNC, sync())
        Session.token = token
        syncRound()
        assertEquals(0, sync())
        val report = server.objects("StatusReportEntry").single()
        assertEquals(650L, report.getLong("ParentObject"))
        assertEquals("Abnahme ohne Mängel", report.getString("Description"))
        assertEquals(setOf(1L, 3L), report.getJSONArray("Receivers").let { r -> (0 until r.length()).map { r.getLong(it) }.toSet() })
        // Checklist and entries are stored as IDs, so each one is looked up through server.obj.
        val entries = server.obj(report.getLong("Checklist"))!!.getJSONArray("Entries").let { e -> (0 until e.length()).map { server.obj(e.getLong(it))!! } }
        assertEquals(listOf("Einweisung Betreiber erfolgt" to "Hr. Maier"), entries.filter { it.getBoolean("Checked") }.map { it.getString("Label") to it.getString("Comment") })
        val folder = server.obj(report.getJSONArray("Folders").getLong(0))!!
        assertEquals("Kessel", folder.getString("Label"))
        assertEquals(2, folder.getJSONArray("Items").length())
        // the last send tells the receivers
        val note = server.objects("CubesMessage").last().getJSONArray("Assignments")
        assertEquals(setOf(1L, 3L), (0 until note.length()).map { note.getJSONObject(it).getLong("User") }.toSet())
    }
}
