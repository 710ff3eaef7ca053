/*
 * Exercises the construction diary: the project overview listing the projects of one day, the
 * Diary screen with its pages for information, trades, visitors, documentation and closing, the
 * local tables a saved report fills, and the upload of queued reports. Tests drive the screens
 * through views and dialogs. They check the results in view texts and colours, in SQL queries on
 * the local database, and in the objects and requests on the server. project_overview.date and
 * Diary.constructionDiaryReport are static and shared between screens, and the date is reset after
 * every test. Helpers lay the whole window out at 1080 by 5000 pixels before reading rows, so that
 * lists bind all their rows, and settle lets background requests finish inside the test that
 * caused them.
 */
package at.ralravex.handycubes

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.SearchView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import at.ralravex.handycubes.diary.Abschluss
import at.ralravex.handycubes.diary.Besucher
import at.ralravex.handycubes.diary.ConstructionDiary
import at.ralravex.handycubes.diary.ConstructionDiaryReport
import at.ralravex.handycubes.diary.Diary
import at.ralravex.handycubes.diary.Documentation
import at.ralravex.handycubes.diary.Gewerke
import at.ralravex.handycubes.diary.Information
import at.ralravex.handycubes.diary.project_overview
import at.ralravex.handycubes.utils.getStringDateFromUnix
import at.ralravex.handycubes.utils.getStringDateTime
import at.ralravex.handycubes.utils.getUnixFromString
import com.coursion.freakycoder.mediapicker.galleries.Gallery
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import javax.imageio.ImageIO

@GraphicsMode(GraphicsMode.Mode.NATIVE) // thumbnails and previews are real images
class DiaryTest : AppTest() {
    /**
     * The day shown is static and tests move it, so it is set back to the current day after each
     * one.
     */
    @After fun today() { project_overview.date = getUnixFromString(getStringDateTime()) }

    // ---- helpers: the screens as a user sees them ----
    private fun overview() = (loggedIn() as project_overview).also { o ->
        waitUntil { getSettingsRepository(app).getValue("firstTimegetObjects", "").isNotEmpty() && list(o).adapter!!.itemCount == 3 }
    }
    private fun list(o: Activity) = o.findViewById<RecyclerView>(R.id.view)
    private fun layout(a: Activity) {
        val exactly = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        idle() // the window's own layout pass first: it would shrink the views to its small screen again
        // Exact measure specs force the window to 1080 by 5000 pixels, so lists lay out and bind
        // all their rows rather than only those that fit the default screen.
        a.window.decorView.apply { measure(exactly(1080), exactly(5000)); layout(0, 0, 1080, 5000) }
    }
    /**
     * Collects the texts of all TextViews under a view, depth first and in child order.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())
    private fun rows(a: Activity, rv: RecyclerView): List<View> { layout(a); return (0 until rv.childCount).map(rv::getChildAt) }
    /**
     * When no row contains the text, fails with the texts of all rows, which shows what the screen
     * held.
     */
    private fun row(a: Activity, rv: RecyclerView, text: String) = rows(a, rv).let { r -> r.firstOrNull { texts(it).any { t -> t.contains(text) } } ?: throw AssertionError("no row $text in ${r.map(::texts)}") }
    private fun open(o: project_overview, text: String): Diary {
        // Clearing earlier started activities lets the wait below see only the one this tap
        // starts.
        shadowOf(app).clearNextStartedActivities()
        row(o, list(o), text).performClick()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        return next(o) as Diary
    }
    /**
     * Pages are fragments of the diary; the first fragment of the given class supplies the page,
     * and the window is laid out first so its views are current.
     */
    private fun page(d: Diary, c: Class<out Fragment>): View { layout(d); return d.supportFragmentManager.fragments.first { c.isInstance(it) }.view!! }
    /**
     * Takes started-for-result intents in order, dropping those that don't match, until one does.
     */
    private fun startedForResult(a: Activity, match: (Intent) -> Boolean) = generateSequence { shadowOf(a).nextStartedActivityForResult?.intent }.first(match)
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Idling after the click runs what the dialog's listener posts.
     */
    private fun press(d: AlertDialog = dialog(), which: Int = DialogInterface.BUTTON_POSITIVE) { d.getButton(which).performClick(); idle() }
    /**
     * For a dialog whose content is a single EditText: fills it, then confirms.
     */
    private fun edit(text: String) { (shadowOf(dialog()).view as EditText).setText(text); press() }
    /**
     * Saving from the closing page must finish the diary.
     */
    private fun save(d: Diary) { page(d, Abschluss::class.java).findViewById<View>(R.id.buttonsave).performClick(); assertTrue(d.isFinishing) }
    private fun refresh(o: project_overview) {
        val swipe = o.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }
    /**
     * use closes the database afterwards; each result row becomes its column values as strings,
     * with null for SQL NULL.
     */
    private fun query(sql: String): List<List<String?>> = app.database.use {
        rawQuery(sql, null).use { c -> generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList() }
    }
    /** Lets this test's background work (upload, refresh, remote log) end here, not in the next test. */
    private fun settle() { var n: Int; do { n = server.log.size; repeat(30) { idle(); Thread.sleep(50) } } while (n != server.log.size) }
    /**
     * A 16 by 16 RGB image encoded as JPEG, small but real, for the thumbnails.
     */
    private fun jpeg() = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
    /** Opens the media dialog and takes a photo: the camera app writes it where the app asked. */
    private fun photo(d: Diary): AlertDialog {
        val camera = ComponentName("com.android.camera", "com.android.camera.Camera")
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        // A camera activity that answers IMAGE_CAPTURE must exist, or the app finds nothing to
        // start.
        shadowOf(app.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        page(d, Documentation::class.java).findViewById<View>(R.id.addMedia).performClick()
        val media = dialog()
        // The media dialog's add button opens a second dialog that chooses between camera and
        // gallery.
        media.findViewById<View>(R.id.photoadd1).performClick()
        dialog().findViewById<View>(R.id.cameraselect).performClick()
        // The camera intent names in EXTRA_OUTPUT the URI where the photo must be written.
        val shot = startedForResult(d) { it.action == MediaStore.ACTION_IMAGE_CAPTURE }
        // the FileProvider path "ralravex/..." lies under the external storage root
        File(Environment.getExternalStorageDirectory(), shot.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!).writeBytes(jpeg())
        // The result intent stays empty because the app reads the photo from the file it named,
        // not from the result.
        shadowOf(d).receiveResult(shot, Activity.RESULT_OK, Intent())
        // The photo becomes the only item of the first media package in the static report.
        waitUntil { Diary.constructionDiaryReport.mediaPackages[0].items.size == 1 }
        return media
    }

    // ---- C1, C2 ----
    @Test fun firstDownloadFillsDatabaseAndProjectList() {
        val o = overview()
        // Every project on the server lands in the local database, and getSortedProjects with 0
        // returns all of them.
        assertEquals(server.objects("Project").size, Project.getSortedProjects(app, 0).size)
        assertTrue(Enumeration.getAllEnumerations(app, "RalraVex.Data.Crm.TimeRecordStamp.StampType").isNotEmpty())
        assertTrue(CubeUser.getAllUsersWithoutImage(app).size >= 2)
        assertTrue(texts(row(o, list(o), "P-2024-003")).contains("Sanierung Volksschule Au\n"))
        // The kind icon is identified by its tag: the third project shows the clipboard and the
        // first shows the helmet; the double-tap test shows that the clipboard marks projects
        // acting as project diaries.
        assertEquals("clipboard_black", row(o, list(o), "P-2024-003").findViewById<View>(R.id.kindof).tag)
        assertEquals("helmet_black", row(o, list(o), "P-2024-001").findViewById<View>(R.id.kindof).tag)
    }

    @Test fun dayListShowsReportsPerDayThroughArrowsPickerAndRefresh() {
        val o = overview()
        val date = o.findViewById<TextView>(R.id.button_project_date)
        val today = date.text.toString()
        // A project counts as reported for the day when its label is drawn in white.
        fun reported(code: String) = row(o, list(o), code).findViewById<TextView>(R.id.projektlabel).currentTextColor == android.graphics.Color.WHITE
        save(open(o, "P-2024-001"))
        refresh(o)
        assertTrue(reported("P-2024-001"))
        assertFalse(reported("P-2024-002"))
        // The left arrow moves the list one day back, where no report exists.
        o.findViewById<View>(R.id.datebuttonleft).performClick()
        assertFalse(reported("P-2024-001"))
        assertTrue(date.text != today)
        o.findViewById<View>(R.id.datebuttonright).performClick()
        assertEquals(today, date.text.toString())
        assertTrue(reported("P-2024-001"))
        date.performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from 0, so 11 is December, and the button then shows the weekday
        // and 24.12.2024.
        picker.updateDate(2024, 11, 24)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("Dienstag\n24.12.2024", date.text.toString())
        // Nothing was reported on that day.
        assertFalse(reported("P-2024-001"))
    }

    // ---- C3, C4 ----
    @Test fun newReportOpensWithProjectAndWarnsOnLeavingUnsaved() {
        val o = overview()
        val d = open(o, "P-2024-001")
        assertEquals("P-2024-001", d.findViewById<TextView>(R.id.DiaryProjectNumber).text.toString())
        assertEquals("Wohnanlage Sonnenhang\nWohnbau Alpenland GmbH", d.findViewById<TextView>(R.id.DiaryProjektLabel).text.toString())
        // Tapping a weather button changes the report, so leaving now asks first.
        page(d, Information::class.java).findViewById<View>(R.id.wetter6).performClick()
        d.onBackPressed()
        assertEquals("Warnung", shadowOf(dialog()).title)
        // The negative button keeps the diary open.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE)
        assertFalse(d.isFinishing)
        save(d)
        refresh(o)
        val stored = open(o, "P-2024-001")
        // The weather tapped before saving shows again when the stored report opens, with its
        // Schnee label in black.
        assertEquals(android.graphics.Color.BLACK, page(stored, Information::class.java).findViewById<TextView>(R.id.Schnee).currentTextColor)
        // Back followed by the positive dialog button closes the reopened report.
        stored.onBackPressed(); press()
        assertTrue(stored.isFinishing)
    }

    @Test fun informationPageStoresWeatherTemperatureAndTimes() {
        val o = overview()
        project_overview.date = getUnixFromString(getStringDateFromUnix(project_overview.date) + "_00:33:00")   // a report begun after midnight
        val d = open(o, "P-2024-002")
        val info = page(d, Information::class.java)
        // The start time is taken from the day's timestamp, here 00:33.
        assertEquals("00:33", info.findViewById<TextView>(R.id.info_beginn).text.toString())
        // wetter4 is stored as Weather 3.
        info.findViewById<View>(R.id.wetter4).performClick()
        // The temperature picker is offset: value 35 shows and stores 5, so the picker value minus
        // 30 is kept.
        info.findViewById<View>(R.id.temperatur).performClick()
        (shadowOf(dialog()).view as NumberPicker).value = 35
        press()
        assertEquals("5 C°", info.findViewById<TextView>(R.id.temperatur).text.toString())
        // The time pickers set the start to 07:15 and the end to 16:05.
        info.findViewById<View>(R.id.info_beginn).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(7, 15); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        info.findViewById<View>(R.id.info_ende).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(16, 5); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        idle()
        assertEquals("16:05", info.findViewById<TextView>(R.id.info_ende).text.toString())
        save(d)
        // The times are stored as Unix seconds and turned back into local hours and minutes for
        // the check.
        val r = query("select Weather, Temperature, strftime('%H:%M', StartTime, 'unixepoch', 'localtime'), strftime('%H:%M', EndTime, 'unixepoch', 'localtime') from ConstructionDiaryReport")
        assertEquals(listOf(listOf("3", "5", "07:15", "16:05")), r)
    }

    // ---- C5, C6 ----
    @Test fun tradesPageStoresWorkersActivityAndEquipmentPerAddress() {
        val d = open(overview(), "P-2024-001")
        val trades = page(d, Gewerke::class.java)
        val rv = trades.findViewById<RecyclerView>(R.id.gewerke_recyclerview)
        // Before filtering, the page lists four addresses.
        assertEquals(4, rows(d, rv).size)
        // The search narrows the list to one address.
        trades.findViewById<SearchView>(R.id.searchGewerke).setQuery("farben", true)
        assertEquals(1, rows(d, rv).size)
        // Tapping an address expands it with rows for worker kinds, activities and equipment.
        row(d, rv, "Malerbetrieb").performClick()
        // Each tap on a worker kind adds one worker, so two taps give two.
        row(d, rv, "Facharbeiter").findViewById<View>(R.id.textMedia).apply { performClick(); performClick() }
        // The count button opens a picker that sets this kind to 12 directly.
        row(d, rv, "Polier").findViewById<View>(R.id.gewerkeenumcount).performClick()
        (shadowOf(dialog()).view as NumberPicker).value = 12
        press()
        row(d, rv, "Tätigkeiten").performClick(); edit("Fassade streichen")
        row(d, rv, "Geräte").performClick(); edit("Gerüst")
        // The address total is 2 plus 12, that is 14.
        assertEquals("14", row(d, rv, "Malerbetrieb").findViewById<TextView>(R.id.gewerkecount).text.toString())
        // Clearing the query brings back all addresses and keeps the entries already made.
        trades.findViewById<SearchView>(R.id.searchGewerke).setQuery("", false)
        row(d, rv, "Elektro").performClick()
        row(d, rv, "Lehrling").findViewById<View>(R.id.textMedia).performClick()
        save(d)
        // Sums the workers of each activity; the address with one apprentice has an empty
        // description and equipment.
        assertEquals(listOf(listOf("Elektro Wimmer GmbH", "", "", "1"), listOf("Malerbetrieb Farbenfroh KG", "Fassade streichen", "Gerüst", "14")),
            query("select b.Label, a.Description, a.Equipment, sum(w.NumberOfWorkers) from ConstructionDiaryReportActivity a join BASEOBJECT b on b.ID = a.AddressID " +
                "join ConstructionDiaryReportWorkers w on w.ConstructionDiaryReportActivityRefID = a.RefID group by a.RefID order by b.Label"))
    }

    @Test fun visitorsPageStoresTickedAndOtherVisitors() {
        val d = open(overview(), "P-2024-001")
        val rv = page(d, Besucher::class.java).findViewById<RecyclerView>(R.id.besucher_recycler)
        // A tap ticks a visitor, and the second tap on the third one unticks it again.
        row(d, rv, "Bauherr").performClick()
        row(d, rv, "Statiker").performClick()
        row(d, rv, "Architekt").apply { performClick(); performClick() }
        // in a list taller than the screen, scrolling reuses row views: each shows its own tick
        val ticked = app.getDrawable(R.drawable.checked_buttonblue)!!.constantState
        val seen = mutableSetOf<Pair<String, Boolean>>()
        // A list only 30 pixels high holds few rows, so the scrolling below reuses row views.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY)); rv.layout(0, 0, 1080, 30)
        // Sixty scrolls of 20 pixels, 600 down and 600 back, record each visible label together
        // with its tick.
        for (dy in List(30) { 20 } + List(30) { -20 }) { rv.scrollBy(0, dy); (0 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewById<TextView>(R.id.besucherlabel) }.forEach { seen += it.text.toString() to (it.compoundDrawables[0].constantState == ticked) } }
        assertEquals(setOf("Bauherr" to true, "Architekt" to false, "Statiker" to true, "Örtliche Bauaufsicht" to false, "Prüfingenieur" to false, "Vermessung" to false), seen)
        // Sonstige... asks for a name and adds it to the list.
        row(d, rv, "Sonstige...").performClick(); edit("Nachbar Huber")
        assertTrue(texts(rv).contains("Nachbar Huber"))
        save(d)
        // Ticked visitors are stored as a comma-separated list of IDs, and the typed name is
        // stored separately.
        assertEquals(listOf(listOf("310,312", "Nachbar Huber")), query("select Visitors, AdditionalVisitors from ConstructionDiaryReport"))
    }

    // ---- C7, C8 ----
    @Test fun documentationPackagesFromCameraAndGalleryAreNamedPreviewedAndStored() {
        val d = open(overview(), "P-2024-002")
        // java.util.Timer names its threads Timer-N, so this counts the live timers.
        val timers = { Thread.getAllStackTraces().keys.count { it.name.startsWith("Timer-") } }
        val before = timers()
        val media = photo(d)
        // Sets the description of the package the dialog builds.
        media.findViewById<EditText>(R.id.textbeschreibung).setText("Rohbau")
        media.findViewById<View>(R.id.photoadd1).performClick()
        dialog().findViewById<View>(R.id.galeryselect).performClick()
        val pick = startedForResult(d) { it.component?.className == Gallery::class.java.name }
        // The gallery allows up to 30 files.
        assertEquals(30, pick.getIntExtra("maxSelection", 0))
        val dir = app.getExternalFilesDir(null)!!
        val png = File(dir, "plan.png").apply { writeBytes(jpeg()) }
        val clip = File(dir, "clip.mp4").apply { writeBytes(ByteArray(64)) }
        // 16,000,000 bytes is over the 15 MB limit however MB is counted, so this file is refused
        // with a toast.
        val big = File(dir, "big.mp4").also { RandomAccessFile(it, "rw").use { f -> f.setLength(16_000_000) } }
        shadowOf(d).receiveResult(pick, Activity.RESULT_OK, Intent().putStringArrayListExtra("result", arrayListOf(png.path, clip.path, big.path)))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Datei ist zu groß!\nMaximal 15MB erlaubt" }
        // Confirming the media dialog stores the package.
        press(media)
        assertEquals("gespeichert", ShadowToast.getTextOfLatestToast())
        waitUntil { timers() == before } // the dialog's refresh timer ends with it
        val rv = page(d, Documentation::class.java).findViewById<RecyclerView>(R.id.mediapackagerecycler)
        row(d, rv, "Rohbau").findViewById<View>(R.id.textbeschreibung3).performClick(); edit("Rohbau Haus B")
        val tiles = row(d, rv, "Rohbau Haus B").findViewById<TableLayout>(R.id.tablelayout_items).getChildAt(0) as TableRow
        // The photo, the image and the small video make three tiles; the refused file adds none.
        assertEquals(3, tiles.childCount)
        Robolectric.setupContentProvider(PicassoProvider::class.java) // the device creates it at process start
        // Tapping the first tile opens its preview, where the item can be given a label.
        tiles.getChildAt(0).performClick()
        // The label is typed and Enter is sent to the field before the dialog is confirmed.
        dialog().findViewById<EditText>(R.id.text_dialog).apply { setText("Schalung"); dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)) }
        press()
        save(d)
        assertEquals(listOf(listOf("Rohbau Haus B")), query("select Description from MediaPackage"))
        // Items come back in RefID order: the photo with its label, then the image and the video
        // without labels.
        assertEquals(listOf(listOf("image", "Schalung"), listOf("image", ""), listOf("video", "")),
            query("select MimeType, Label from MediaItem join BASEOBJECT using (RefID) order by RefID"))
    }

    @Test fun closePageStoresIncidentsLabelAndReceiversAndShowsThemAgain() {
        val o = overview()
        val d = open(o, "P-2024-001")
        val close = page(d, Abschluss::class.java)
        close.findViewById<EditText>(R.id.besondereText).setText("Kran ausgefallen")
        close.findViewById<EditText>(R.id.bezeichnungText).setText("Tagesbericht")
        // The receivers picker is a multi-choice dialog, and items 2 and 4 are chosen.
        close.findViewById<View>(R.id.informierenSpinner).performClick()
        shadowOf(dialog()).clickOnItem(2)
        shadowOf(dialog()).clickOnItem(4)
        press()
        // The chosen names are joined with a comma and a space.
        assertEquals("Hans Huber, Max Mustermann", close.findViewById<TextView>(R.id.informierenSpinner).text.toString())
        save(d)
        // The receivers are also stored as user IDs in the Receivers setting, from which the next
        // report takes them.
        assertEquals("3, 1", getSettingsRepository(app).getValue("Receivers", ""))
        // A saved report carries Sync 1 along with the entered label and incidents.
        assertEquals(listOf(listOf("Tagesbericht", "Kran ausgefallen", "1")),
            query("select Label, SpecialIncidents, Sync from ConstructionDiaryReport join BASEOBJECT using (RefID)"))
        refresh(o)
        getSettingsRepository(app).save(Settings("Receivers", "3, 1, ")) // a blank last entry is skipped
        // Reopening the saved report restores the incidents, label and receivers.
        val again = page(open(o, "P-2024-001"), Abschluss::class.java)
        assertEquals("Kran ausgefallen", again.findViewById<TextView>(R.id.besondereText).text.toString())
        assertEquals("Tagesbericht", again.findViewById<TextView>(R.id.bezeichnungText).text.toString())
        assertEquals("Hans Huber, Max Mustermann", again.findViewById<TextView>(R.id.informierenSpinner).text.toString())
    }

    // ---- C9, C10 ----
    @Test fun savedReportsAreUploadedOnceWithTheirMediaAndNotified() {
        val o = overview()
        val d = open(o, "P-2024-001")
        // The photo gives the first report a media package to upload.
        press(photo(d))
        page(d, Abschluss::class.java).findViewById<View>(R.id.informierenSpinner).performClick()
        shadowOf(dialog()).clickOnItem(2)
        shadowOf(dialog()).clickOnItem(4)
        press()
        save(d)
        // The second report belongs to the project shown with the clipboard icon.
        save(open(o, "P-2024-003"))
        getSettingsRepository(app).save(Settings("Receivers", "3, 1, ")) // a blank last entry is skipped
        // Starting the overview starts the upload thread, and the test waits up to 60 until
        // syncthreadrunning turns false.
        start(project_overview::class.java)
        waitUntil(60) { !project_overview.syncthreadrunning }
        settle()
        // The two reports lead to four saveObjects requests to the diary service.
        assertEquals(4, server.log.count { it.getString("action") == "constructiondiary.saveObjects" })
        // Nothing is left queued after the upload.
        assertTrue(ConstructionDiaryReport.getDataForSync(app).isEmpty())
        val reports = server.objects("ConstructionDiaryReport").associateBy { it.getLong("Project") }
        // Project 100 is sent as a construction diary report and project 102 as a project diary
        // report.
        assertEquals("ConstructionDiaryReport", reports[100]!!.getString("ReportType"))
        assertEquals("ProjectDiaryReport", reports[102]!!.getString("ReportType"))
        // The first folder of the first report holds as its first data object the uploaded photo,
        // a JPEG.
        val folder = server.obj(reports[100]!!.getJSONArray("Folders").getLong(0))!!
        val doc = server.obj(folder.getJSONArray("Data").getLong(0))!!
        assertEquals("image/jpeg", doc.getString("MimeType"))
        assertTrue(doc.getInt("Size") > 0)
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(123)
        assertEquals("Bautagebucheintrag erfolgreich zu Musterbau GmbH hockgeladen.", shadowOf(n).contentTitle)
        // the users to inform get a message on the last send of each report
        val notes = server.objects("CubesMessage").filter { it.getLong("ID") >= 10000 }.map { m -> m.getJSONArray("Assignments").let { a -> (0 until a.length()).map { a.getJSONObject(it).getLong("User") }.toSet() } }
        // Each report produces one message, assigned to users 1 and 3: the receivers chosen and
        // then written into the setting.
        assertEquals(listOf(setOf(1L, 3L), setOf(1L, 3L)), notes)
    }

    @Test fun failedUploadEndsAndKeepsReportsQueued() {
        val o = overview()
        val d = open(o, "P-2024-001")
        press(photo(d))
        save(d)
        // Points the url setting at a local port other than the server's.
        app.settingsRepository.save(Settings("url", "http://127.0.0.1:9/ClientApi/ExecuteJsonCommand"))
        start(project_overview::class.java)
        waitUntil(60) { !project_overview.syncthreadrunning }
        settle()
        // The report stays queued, and the server receives none.
        assertEquals(1, ConstructionDiaryReport.getDataForSync(app).size)
        assertTrue(server.objects("ConstructionDiaryReport").isEmpty())
    }

    @Test fun doubleTapSwitchesToProjectDiaryWhichShowsDocumentationOnly() {
        val o = overview()
        val r = row(o, list(o), "P-2024-001")
        // Two taps on a project row switch it to acting as a project diary.
        r.performClick(); r.performClick()
        assertEquals("clipboard_black", r.findViewById<View>(R.id.kindof).tag)
        assertTrue(ConstructionDiary.actAsProject(app, BaseObject.getRefID(app, 100)))
        Thread.sleep(400)
        val d = open(o, "P-2024-001")
        // The project diary shows only the fourth page indicator and opens on the documentation
        // page, index 3.
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE),
            listOf(R.id.diary1, R.id.diary2, R.id.diary3, R.id.diary4).map { d.findViewById<View>(it).visibility })
        assertEquals("Projekt Tagebuch", d.findViewById<TextView>(R.id.textView).text.toString())
        assertEquals(3, d.findViewById<ViewPager>(R.id.pager).currentItem)
    }
}
