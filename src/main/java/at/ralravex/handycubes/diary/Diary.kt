/*
 * Runs the construction diary screen: a ViewPager whose page is changed only by five image
 * buttons, because swiping is blocked. onCreate makes the storage folders, loads or creates the
 * ConstructionDiaryReport held in the companion object, and checks runtime permissions. onStart
 * wires the buttons: each one moves the pager, swaps icons and calls checkIconStatus, which turns
 * a button to its finished icon once the report has content for that section. The companion object
 * holds static state that is shared across instances, including the report, the permission flags,
 * the save flag and the active button index.
 */
package at.ralravex.handycubes.diary

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import at.ralravex.handycubes.Address
import at.ralravex.handycubes.MyExceptionHandler
import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.utils.getStringDateFromUnix
import at.ralravex.handycubes.utils.negativeButton
import at.ralravex.handycubes.utils.positiveButton
import java.io.File
import java.util.Timer
import kotlin.properties.Delegates

class Diary : AppCompatActivity() {
    val adapter: DiaryPagerAdapter = DiaryPagerAdapter(supportFragmentManager)
    /**
     * Delegates.notNull throws IllegalStateException if read before assignment, so onCreate sets
     * it before onStart reads it.
     */
    var pagerposition: Int by Delegates.notNull()

    /**
     * Each of these getters calls findViewById on every access, so they are only valid after
     * setContentView in onCreate.
     */
    private val pager: ViewPager get() = findViewById(R.id.pager)
    private val diary1: ImageView get() = findViewById(R.id.diary1)
    private val diary2: ImageView get() = findViewById(R.id.diary2)
    private val diary3: ImageView get() = findViewById(R.id.diary3)
    private val diary4: ImageView get() = findViewById(R.id.diary4)
    private val diary5: ImageView get() = findViewById(R.id.diary5)
    private val textView: TextView get() = findViewById(R.id.textView)
    private val DiaryProjektLabel: TextView get() = findViewById(R.id.DiaryProjektLabel)
    private val DiaryProjectNumber: TextView get() = findViewById(R.id.DiaryProjectNumber)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.diary)
        diary1.setImageResource(R.drawable.info1)
        Thread.setDefaultUncaughtExceptionHandler(MyExceptionHandler(this))
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        pagerposition = 0

        pager.adapter = adapter
        // A limit of five keeps up to five pages on each side alive, so pages jumped between are
        // not destroyed.
        pager.offscreenPageLimit = 5
        // Bundle.getLong returns 0 when the key is missing.
        Session.projectRefID = intent.extras.getLong("ProjectRefID")

        // A missing number becomes an empty folder segment in the paths below.
        val number = intent.extras.getString("number") ?: ""

        diaryPath = File("${Environment.getExternalStorageDirectory().path}/ralravex/$number/${getStringDateFromUnix(project_overview.date)}")
        diaryPath.mkdirs()

        Session.thumbNailPath = File("${Environment.getExternalStorageDirectory().path}/ralravex/thumbs")
        Session.thumbNailPath.mkdirs()


        // In project mode the first three buttons are hidden and the screen opens on pager page 3,
        // which is button 4, so actual is set to match.
        if(ConstructionDiary.actAsProject(this, Session.projectRefID)){
            diary1.visibility = View.INVISIBLE
            diary2.visibility = View.INVISIBLE
            diary3.visibility = View.INVISIBLE
            textView.text = "Projekt Tagebuch"
            diary4.setImageResource(R.drawable.doku1)
            pagerposition = 3
            actual = 4
        }


        val reportREFid = intent.extras.getLong("ConstructionDiaryReport.RefID")

        // An id of 0 (the getLong default) means no stored report, so a new one is created for the
        // project.
        if(reportREFid != 0L) {
            constructionDiaryReport = ConstructionDiaryReport.load(this, reportREFid)
            constructionDiaryReport.projectRefID = Session.projectRefID
        }else {
            constructionDiaryReport = ConstructionDiaryReport(this, Session.projectRefID)
        }


        // From API 23 on, the three granted permissions are recorded, and only the missing ones
        // are requested in one batch with request code 1. Below 23, every flag is set true,
        // including audio.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                MEMORYPERMISSION = true
            }
            if(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                READPERMISSION = true
            }
            if(checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
                CAMERAPERMISSION = true
            }

            val permissions =  mutableListOf<String>()
            if(!MEMORYPERMISSION){
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            if(!READPERMISSION){
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            if(!CAMERAPERMISSION){
                permissions.add(Manifest.permission.CAMERA)
            }

            if (permissions.isNotEmpty())
                requestPermissions(permissions.toTypedArray() , 1)
        }else{
            CAMERAPERMISSION = true
            MEMORYPERMISSION = true
            READPERMISSION = true
            AUDIOPERMISSION = true
        }
    }

    /**
     * Walks the parallel permissions and grantResults arrays and overwrites the flag for each
     * permission returned. Permissions not in the result keep their earlier value.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if(requestCode == 1){
            for (r in grantResults.indices) {
                if (permissions[r] == Manifest.permission.CAMERA) {
                    CAMERAPERMISSION = grantResults[r] == PackageManager.PERMISSION_GRANTED
                }
                if (permissions[r] == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                    MEMORYPERMISSION = grantResults[r] == PackageManager.PERMISSION_GRANTED
                }
                if (permissions[r] == Manifest.permission.READ_EXTERNAL_STORAGE) {
                    READPERMISSION = grantResults[r] == PackageManager.PERMISSION_GRANTED
                }
                if(permissions[r] == Manifest.permission.RECORD_AUDIO){
                    AUDIOPERMISSION = grantResults[r] == PackageManager.PERMISSION_GRANTED
                }
            }
        }
    }


    override fun onStart() {
        super.onStart()

        DiaryProjektLabel.text = intent.extras.getString("label") ?: ""
        DiaryProjectNumber.text = intent.extras.getString("number") ?: ""

        // Restores the page saved in onPause, or the one chosen in onCreate.
        pager.setCurrentItem(pagerposition, false)
        // Returning true consumes every touch, so the ViewPager cannot be swiped and only the
        // buttons change pages.
        pager.setOnTouchListener { _, _ ->
            true
        }

        // diary1 appears twice so that the index equals actual (1–5). Pager page p belongs to
        // button p+1.
        val diarybuttonviews: Array<ImageView> = arrayOf(diary1, diary1, diary2, diary3, diary4, diary5)


        // In each icon array, index 1 is the idle icon and index 2 is the selected icon.
        // checkIconStatus sets the finished "…3" drawables directly.
        val informationarray = arrayOf(R.drawable.info, R.drawable.info, R.drawable.info1, R.drawable.info2, R.drawable.info3)
        val gewerkearray = arrayOf(R.drawable.gewerke, R.drawable.gewerke, R.drawable.gewerke1, R.drawable.gewerke2, R.drawable.gewerke3)
        val besucherarray = arrayOf(R.drawable.besucher, R.drawable.besucher, R.drawable.besucher1, R.drawable.besucher2, R.drawable.besucher3)
        val documentationarray = arrayOf(R.drawable.doku, R.drawable.doku, R.drawable.doku1, R.drawable.doku2, R.drawable.doku3)
        val abschliessenarray = arrayOf(R.drawable.abschluss, R.drawable.abschluss, R.drawable.abschluss1, R.drawable.abschluss2, R.drawable.abschluss3)
        val iconstatus : Array<Array<Int>> = arrayOf(informationarray, informationarray, gewerkearray, besucherarray, documentationarray, abschliessenarray)

        // actual is reset on every onStart while pagerposition is restored, and the icons are not
        // refreshed here.
        if(ConstructionDiary.actAsProject(this, Session.projectRefID)){
            actual = 4
        }else{
            actual = 1
        }


        // Example with actual = 1, tapping diary3 follows the same pattern: pager page 2, diary1
        // reset to iconstatus[1][1] (info), diary3 set to iconstatus[3][2] (besucher1), then the
        // finished icons are reapplied.
        diary1.setOnClickListener {
            pager.setCurrentItem(diaryoption.information(), false)
            diarybuttonviews[actual].setImageResource(iconstatus[actual][1])
            diary1.setImageResource(iconstatus[1][2])

            // The first call runs with the old actual and can restore the old button's finished
            // icon over the idle icon just set. The second runs with the new actual, which the
            // visitor check depends on.
            checkIconStatus()
            actual = 1
            checkIconStatus()
            pagerposition = pager.currentItem
        }

        diary2.setOnClickListener {
            pager.setCurrentItem(diaryoption.gewerke(), false)
            diarybuttonviews[actual].setImageResource(iconstatus[actual][1])
            diary2.setImageResource(iconstatus[2][2])

            checkIconStatus()
            actual = 2
            checkIconStatus()
            pagerposition = pager.currentItem
        }

        diary3.setOnClickListener {
            pager.setCurrentItem(diaryoption.besucher(), false)
            diarybuttonviews[actual].setImageResource(iconstatus[actual][1])
            diary3.setImageResource(iconstatus[3][2])

            checkIconStatus()
            actual = 3
            checkIconStatus()
            pagerposition = pager.currentItem
        }

        diary4.setOnClickListener {
            pager.setCurrentItem(diaryoption.dokumentation(), false)
            diarybuttonviews[actual].setImageResource(iconstatus[actual][1])
            diary4.setImageResource(iconstatus[4][2])

            checkIconStatus()
            actual = 4
            checkIconStatus()
            pagerposition = pager.currentItem
        }

        diary5.setOnClickListener {
            pager.setCurrentItem(diaryoption.abschluss(), false)
            diarybuttonviews[actual].setImageResource(iconstatus[actual][1])
            diary5.setImageResource(iconstatus[5][2])

            checkIconStatus()
            actual = 5
            checkIconStatus()
            pagerposition = pager.currentItem
        }
    }

    /**
     * Saves the visible page so that onStart can restore it after the activity returns.
     */
    override fun onPause() {
        super.onPause()
        pagerposition = pager.currentItem
    }


    /**
     * When saved is set, it is cleared and the screen closes at once. Otherwise a dialog asks for
     * confirmation before leaving without saving.
     */
    override fun onBackPressed() {
        if(saved){
            saved = false
            super.onBackPressed()
        }else{
            val alert = AlertDialog.Builder(this)
            alert.setTitle("Warnung")
            alert.setIcon(R.drawable.warning_red)
            val title = TextView(this)
            title.text = "Ihre Daten gehen verloren.\nWollen sie zur Übersicht\nzurückkehren?"
            title.setPadding(20, 10, 10, 20)
            title.gravity = Gravity.LEFT
            title.textSize = 16f

            alert.setView(title)

            // Calls the activity's default back handling, which closes the screen.
            alert.positiveButton { super.onBackPressed() }
            alert.negativeButton { println(it) }

            val dialog = alert.create()
            dialog.show()
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK)
        }
    }



    /**
     * Maps each section to its pager page index, 0 to 4. Each index is one less than the matching
     * button index.
     */
    object diaryoption {
        fun information ():Int {return 0}
        fun gewerke ():Int {return 1}
        fun besucher ():Int {return 2}
        fun dokumentation ():Int {return 3}
        fun abschluss ():Int {return 4}
    }

    /**
     * These are static fields, so they outlive any single Diary instance and are shared by all of
     * them.
     */
    companion object {
        /**
         * onBackPressed reads and clears this flag.
         */
        var saved = false

        var  CAMERAPERMISSION = false
        var  MEMORYPERMISSION = false
        var  READPERMISSION = false
        var AUDIOPERMISSION = false

        val CAMERAREQUEST = 1000
        val REQUEST_VIDEO = 1001
        val IMAGE_PICK_CODE = 731

        lateinit var recorder: MediaRecorder
        var player: MediaPlayer = MediaPlayer()
        var timer: Timer =  Timer()
        var archive: File? = null
        var recpath: File? = null
        var photoPath:File? = null
        var photoFile: File? = null
        lateinit var diaryPath: File

        /**
         * Active button index 1–5, used to index diarybuttonviews and iconstatus.
         */
        var actual = 1
        /**
         * Assigned in onCreate. checkIconStatus reads it and would throw if it were uninitialised.
         */
        lateinit var constructionDiaryReport: ConstructionDiaryReport
        var address: List<Address> = listOf()


        var mediaPackexist = false
        lateinit var mediapack: MediaPackage
    }

    /**
     * Only upgrades buttons to finished icons when their sections hold data. Apart from the
     * visitor button, it never turns an icon back to idle.
     */
    fun checkIconStatus (){

        // A weather value of -1 means no weather was chosen.
        if(constructionDiaryReport.weather != -1)
            diary1.setImageResource(R.drawable.info3)

        var worker = false

        // Trades count as filled when any activity has a worker count above zero or a non-empty
        // description.
        constructionDiaryReport.activities.forEach {
            it.workers.forEach {
                if(it.numberOfWorkers > 0)
                    worker = true
            }
            if(it.description.count() > 0)
                worker = true
        }

        if(worker)
            diary2.setImageResource(R.drawable.gewerke3)

        var besucher = false
        // return@forEach skips only the current visitor, like continue. The icon left at the end
        // comes from the last visitor processed: besucher1 only on the visitor page, while
        // unchecked, when the last visitor's label contains "sonstige..." (case ignored).
        constructionDiaryReport.visitors.forEach {
            if(!it.checked && actual == 3){
                if(constructionDiaryReport.visitors.last().label.contains("sonstige...", true)){
                    diary3.setImageResource(R.drawable.besucher1)
                    return@forEach
                }
            }
            diary3.setImageResource(R.drawable.besucher)
        }

        // besucher becomes true if any visitor is checked, or if the last visitor's label does not
        // contain "sonstige...". An empty list leaves it false and leaves the icon unchanged.
        constructionDiaryReport.visitors.forEach {
            if(!it.checked){
                if(constructionDiaryReport.visitors.last().label.contains("sonstige...", true)){
                   return@forEach
                }
            }
            diary3.setImageResource(R.drawable.besucher3)
            besucher = true
        }

        var dokumentation = false

        // Only the media package at index 1 is checked. It counts as documentation only when it
        // has at least one item.
        if(constructionDiaryReport.mediaPackages.size > 1 )
            if(constructionDiaryReport.mediaPackages[1].items.count() > 0  ) {
                diary4.setImageResource(R.drawable.doku3)
                dokumentation = true
            }


        // The closing button turns finished only when weather, trades, visitors and documentation
        // are all filled.
        if(constructionDiaryReport.weather != -1 && worker && besucher && dokumentation)
        diary5.setImageResource(R.drawable.abschluss3)


    }

}
