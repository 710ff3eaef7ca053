/*
 * Shows the projects for one chosen day in a list and keeps local construction diary reports in
 * step with the server. onStart builds a RecyclerView adapter from the sorted projects and the
 * diary reference IDs for the shared date, and rebuilds it whenever the day changes or the list is
 * pulled to refresh. On the first start it downloads objects while a cube animation runs and waits
 * on the shared threadrunning flag; later starts call sync instead. sync uploads each pending
 * report on a background thread, with media passes first and then a final post, and
 * syncthreadrunning keeps a second run from starting while one is marked running.
 */
package at.ralravex.handycubes.diary

import android.app.DatePickerDialog
import android.app.Notification
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.Project
import at.ralravex.handycubes.R
import at.ralravex.handycubes.Settings
import at.ralravex.handycubes.actions
import at.ralravex.handycubes.base.Base
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.base.User
import at.ralravex.handycubes.getSettingsRepository
import at.ralravex.handycubes.utils.NotificationHelper
import at.ralravex.handycubes.utils.addUnixDay
import at.ralravex.handycubes.utils.getStringDateFromUnix
import at.ralravex.handycubes.utils.getStringDateTime
import at.ralravex.handycubes.utils.getUnixFromString
import at.ralravex.handycubes.utils.getformatedDatewithDayName
import at.ralravex.handycubes.utils.getday
import at.ralravex.handycubes.utils.getmonth
import at.ralravex.handycubes.utils.getyear
import at.ralravex.handycubes.utils.snackToast
import at.ralravex.handycubes.utils.subUnixDay
import at.ralravex.handycubes.utils.userThread

import java.io.File

/**
 * Screen built on Base; state that must outlive a single instance lives in the companion object
 * below.
 */
class project_overview : Base(){

    /**
     * Current project list for date; each reload replaces it, and MainAdapter receives it together
     * with the reference IDs computed from it.
     */
    var projects= listOf<Project>()




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val inflater = LayoutInflater.from(this)
        // The layout goes into the inflateableView container of the base layout, not in as the
        // content view, and its views are then found through findViewById.
        inflater.inflate(R.layout.project_view, window.decorView.rootView.findViewById<ConstraintLayout>(R.id.inflateableView) as ViewGroup)
        val loadqb=findViewById<ImageView>(R.id.loadqb)
        // The loading cube stays hidden unless the first-start path in onStart shows it.
        loadqb.visibility=View.INVISIBLE
    }




    override fun onStart() {
        super.onStart()

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // date lives in the companion, so a day chosen earlier is kept when the screen starts
        // again.
        projects = Project.getSortedProjects(this,date)


        val projectView = findViewById<RecyclerView>(R.id.view)


        projectView.setBackgroundColor(Color.WHITE)
        projectView.layoutManager = LinearLayoutManager(this)
        projectView.adapter = MainAdapter(projects, Project.getAllConstructionDiaryRefIDsFromDate(this,date.getStringDateFromUnix(), projects), this)

        val swipe=findViewById<SwipeRefreshLayout>(R.id.swiperefresh)

        swipe.setOnRefreshListener ({
            // Refresh is skipped while threadrunning is set; isRefreshing is reset in both cases
            // so the spinner does not stay on.
            if(!threadrunning) {
                projects = Project.getSortedProjects(this, date)
                projectView.adapter = MainAdapter(projects, Project.getAllConstructionDiaryRefIDsFromDate(this,date.getStringDateFromUnix(), projects), this)
                swipe.isRefreshing = false
            }
            swipe.isRefreshing = false

        })

        val btleft = findViewById<ImageView>(R.id.datebuttonleft)
        btleft.setOnClickListener {
            // The arrow shifts date through subUnixDay and rebuilds the adapter with the current
            // projects; only the reference IDs are looked up again for the new day.
            date = subUnixDay(date)
            findViewById<TextView>(R.id.button_project_date).text = getformatedDatewithDayName(date.getStringDateFromUnix())
            projectView.adapter = MainAdapter(projects, Project.getAllConstructionDiaryRefIDsFromDate(this,date.getStringDateFromUnix(), projects), this)
        }
        val btright = findViewById<ImageView>(R.id.datebuttonright)
        btright.setOnClickListener {
            date = addUnixDay(date)
            findViewById<TextView>(R.id.button_project_date).text = getformatedDatewithDayName(date.getStringDateFromUnix())
            projectView.adapter = MainAdapter(projects, Project.getAllConstructionDiaryRefIDsFromDate(this,date.getStringDateFromUnix(), projects), this)
        }

        val mContext = this

        findViewById<TextView>(R.id.button_project_date).text = getformatedDatewithDayName(date.getStringDateFromUnix())

        findViewById<TextView>(R.id.button_project_date).setOnClickListener {
            // The picker only opens while no first-start download is marked running.
            if(!threadrunning) {
                val listener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->

                    findViewById<TextView>(R.id.button_project_date).text = getformatedDatewithDayName(year.toString() + "-" + (monthOfYear + 1) + "-" + (dayOfMonth))
                    // The picked day is stored at noon; monthOfYear is zero-based, so March
                    // arrives as 2 and is written as 3.
                    date = getUnixFromString(year.toString() + "-" + (monthOfYear + 1) + "-" + (dayOfMonth) + "_12:00:00")
                    projectView.adapter = MainAdapter(Project.getSortedProjects(this, date), Project.getAllConstructionDiaryRefIDsFromDate(this, date.getStringDateFromUnix(), projects), this)

                }

                // The dialog opens on today's date from getyear, getmonth and getday, not on the
                // selected date; the month is lowered by one for the zero-based picker.
                val dpd = DatePickerDialog(
                    mContext, DatePickerDialog.THEME_HOLO_LIGHT, listener, Integer.parseInt(getyear()),
                    Integer.parseInt(getmonth()) - 1, Integer.parseInt(getday())
                )

                dpd.show()
            }
        }
        // An empty firstTimegetObjects setting marks the first start; after the initial download
        // it is saved as true, so later starts go to sync.
        if(getSettingsRepository(this).getValue("firstTimegetObjects","").isNotEmpty()) {
            sync()
        }
        else {
            findViewById<ImageView>(R.id.loadqb).visibility=View.VISIBLE
            findViewById<ImageView>(R.id.loadqb).setBackgroundResource(R.drawable.qbanimation)
            qubeAnimation = findViewById<ImageView>(R.id.loadqb).background as AnimationDrawable
            qubeAnimation.start()
            // Set before the request so swipe refresh and the date picker stay disabled and the
            // waiting thread below has a flag to poll.
            threadrunning= true
            Khttp.get(this, actions.constructionDiary_getObjectsModifiedSince())
            projects = Project.getSortedProjects(this, date)
            userThread(true, user = Session.user, block = {
                // wait until the initial object download has finished
                while(threadrunning)
                    Thread.sleep(1000)
                runOnUiThread {
                    qubeAnimation.stop()
                    findViewById<ImageView>(R.id.loadqb).visibility = View.INVISIBLE

                    projects = Project.getSortedProjects(this, date)
                    projectView.adapter = MainAdapter(
                        projects, Project.getAllConstructionDiaryRefIDsFromDate(this, date.getStringDateFromUnix(), projects),
                        this
                    )
                }
                getSettingsRepository(this).save(Settings("firstTimegetObjects","true"))
            })
        }

        // Set on every path right away; on the first start the waiting thread replaces this
        // adapter once threadrunning turns false.
        projectView.adapter = MainAdapter(projects, Project.getAllConstructionDiaryRefIDsFromDate(this,date.getStringDateFromUnix(), projects), this)
    }

    /**
     * Uploads all reports from getDataForSync in a background thread, one after another, and
     * refreshes server objects at the end; it does nothing while syncthreadrunning is true.
     */
    fun sync(){
        if(!syncthreadrunning) {
            syncthreadrunning = true

            userThread(true, user = Session.user, block = {

                    var datatosync = ConstructionDiaryReport.getDataForSync(this)
                    if(!datatosync.isEmpty())
                        if(currentFocus!=null)
                            runOnUiThread {
                                // The snack is shown only when a view has focus, because
                                // snackToast is given currentFocus.
                                snackToast("Daten werden hochgeladen.", currentFocus)
                            }


                        datatosync.forEach { projectRefID ->
                            val refID = projectRefID.toLong()

                            // Declared outside the loop because the final post uses cD, and
                            // successful decides whether that post runs at all.
                            var cD: ConstructionDiaryReport
                            var successful: Boolean
                            // upload again until no media item is left pending
                            do {
                                // The report is loaded again on each pass before its JSON is
                                // built, so each post reflects items marked finished by the pass
                                // before.
                                cD = ConstructionDiaryReport.Syncload(this, refID)
                                val path =ConstructionDiaryReportParse().toJson(this,cD, islast = false)
                                // toJson returns a file path; post sends it and its boolean result
                                // decides whether the media items are marked finished.
                                successful = Khttp.post(this, path)
                                if (successful) {
                                    for (media in cD.mediaPackages) {
                                        for (mediaItems in media.items) {
                                            mediaItems.setSyncFinished(this)
                                        }
                                    }
                                }
                                // The JSON file is removed whether or not the post worked, so each
                                // pass writes a fresh one.
                                if (File(path).exists())
                                    File(path).delete()

                                // The check uses load rather than Syncload; a media item whose
                                // sync equals 1 is still pending. For example, items with sync 0
                                // and 1 give finished false, so another pass runs if the post
                                // succeeded.
                                val cDtest = ConstructionDiaryReport.load(this, refID)
                                var finished = true
                                for (media in cDtest.mediaPackages) {
                                    for (mediaItems in media.items) {
                                        if (mediaItems.sync == 1)
                                            finished = false
                                    }
                                }
                            } while (!finished && successful)
                            // a failed post leaves the report queued for the next run
                            if (!successful) return@forEach

                                    // The islast = true post runs once no media item is left
                                    // pending; only its success marks the report finished, logs
                                    // and notifies, else it stays queued.
                                    val cDZ = ConstructionDiaryReport.Syncload(this, refID)
                                    val lastPath = ConstructionDiaryReportParse().toJson(this,cDZ, islast = true)
                                        val lastSuccessful = Khttp.post(this, lastPath)

                                        if (lastSuccessful) {
                                            // The report object from the last media pass is the
                                            // one marked finished.
                                            cD.setSyncFinished(this)

                                            RemoteLog.info(
                                                this,
                                                "ConstructionDiary.Lokalsave.Success",
                                                "Lokalsave.Success"
                                            )

                                            val project = Project.getProjectByRefid(this, cDZ.projectRefID)
                                            val n = NotificationHelper(this)
                                            val nb: Notification.Builder?
                                            nb = n.getChannelNotification(
                                                "Bautagebucheintrag erfolgreich zu ${ User.getCompany(
                                                    this
                                                )} hockgeladen.", project.label
                                            )
                                            // Reusing notification ID 123 makes each new success
                                            // notice replace the one before it.
                                            n.manager.notify(123, nb.build())
                                    }

                        }

                    if(!datatosync.isEmpty())
                        if(currentFocus!=null)
                            runOnUiThread {
                                snackToast("Alle Daten wurden hochgeladen.", currentFocus)
                            }


                    Khttp.get(this, actions.constructionDiary_getObjectsModifiedSince())
                    syncthreadrunning = false

            })
        }
    }

    /**
     * Shared by all instances of the screen, so the running flags and the chosen day survive the
     * activity being recreated within the same process.
     */
    companion object {
        var threadrunning=false
        var syncthreadrunning=false

        /**
         * Starts as the current date and time when the class is first loaded.
         */
        var date=getUnixFromString(getStringDateTime())
    }

    /**
     * The back key is consumed: super is not called, so the screen is not closed by it.
     */
    override fun onBackPressed() {

    }
}
