/*
 * Open base activity. onCreate sets up the shared layout, a looping loading animation, the
 * preferences store, the first-run intro dialog and the icon menu. It also starts background work
 * that waits for a user before filling the drawer header and fetching users. onStart then checks
 * the menu item named by the "checkedItem" intent extra and attaches its selection listener.
 * aloading and isloading show, hide and read the loading overlay from any thread.
 * showConnectedObjects runs a server action and hands the parsed result to the UI thread.
 */
package at.ralravex.handycubes.base

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Looper
import android.os.StrictMode
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.MyExceptionHandler
import at.ralravex.handycubes.R
import at.ralravex.handycubes.utils.decodeToBitmap
import at.ralravex.handycubes.utils.hideKeyboard
import at.ralravex.handycubes.utils.internetAvailable
import at.ralravex.handycubes.utils.keyboardIsOpen

import android.support.constraint.ConstraintLayout
import android.support.design.widget.NavigationView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

@SuppressLint("Registered")
open class Base : AppCompatActivity() {

    lateinit var stordata: SharedPreferences
    lateinit var qubeAnimation: AnimationDrawable

    /**
     * Each of these properties calls findViewById on every access, so they work only after
     * setContentView in onCreate and always return whatever the current layout holds.
     */
    private val drawer_layout: DrawerLayout get() = findViewById(R.id.drawer_layout)
    private val nav_view: NavigationView get() = findViewById(R.id.nav_view)
    private val mainMenuRecycler: RecyclerView get() = findViewById(R.id.mainMenuRecycler)
    private val nav_view_menu: NavigationView get() = findViewById(R.id.nav_view_menu)
    private val loading: ConstraintLayout get() = findViewById(R.id.loading)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)

        //Register handler for unexpected crashes
        Thread.setDefaultUncaughtExceptionHandler(MyExceptionHandler(this))

        // Replaces the thread policy with one that permits network access, so blocking HTTP calls
        // made on the main thread do not throw.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitNetwork().build())
        val img = findViewById<ImageView>(R.id.animation)
        // The cast requires the ImageView's background to be an AnimationDrawable; any other
        // drawable throws ClassCastException here.
        qubeAnimation = img.background as AnimationDrawable
        qubeAnimation.start()
        // stordata must be set before the intro check below reads it; reading a lateinit property
        // before it is set throws.
        stordata = getSharedPreferences("handyCubesSE", Context.MODE_PRIVATE)

        //Init linked User Menu Elements
        GlobalScope.async {
            // Polls every 1.5 s on a background worker until a user is known. It fetches only when
            // online, and it ends with the screen while Session.user stays empty.
            while (Session.user.isEmpty()) {
                if (isDestroyed) return@async
                Thread.sleep(1500)
                if (internetAvailable(this@Base)) {
                    Khttp.userdata(this@Base)
                }
            }

            try {
                // Header views may only be touched on the main thread, so this work is posted
                // there; exceptions thrown inside the posted block happen later on the UI thread
                // and are not caught by this try.
                runOnUiThread {
                    val logo: Bitmap?
                    val imgLength = User.getImagePath(this@Base).length
                    // An empty image path hides the profile card. A path whose decode returns null
                    // leaves the image view unchanged.
                    if (imgLength > 0) {
                        logo = decodeToBitmap(
                            this@Base,
                            User.getImagePath(this@Base)
                        )
                        if (logo != null) {
                            nav_view.findViewById<ImageView>(R.id.userimage)
                                .setImageBitmap(logo)
                        }
                    } else {
                        nav_view.findViewById<CardView>(R.id.profileImage).visibility = View.INVISIBLE
                    }

                    nav_view.findViewById<TextView>(R.id.navigationviewUser).text = Session.user

                    // An empty company writes an empty string, so the field shows nothing rather
                    // than earlier text.
                    if (User.getCompany(this@Base).isNotEmpty()) {
                        nav_view.findViewById<TextView>(R.id.navigationviewCompany).text =
                            User.getCompany(this@Base)
                    } else {
                        nav_view.findViewById<TextView>(R.id.navigationviewCompany).text = ""
                    }
                }
            } catch (e: Exception) {
                RemoteLog.error(
                    this@Base,
                    "Base.Onstart",
                    "error creating menuheader",
                    e
                )
            }

            try {
                // localClassName is the class name relative to the package, so this skip matches
                // only that one activity; getusers also runs only while online.
                if (this@Base.localClassName != "diary.project_overview" && internetAvailable(this@Base)) {
                    Khttp.getusers(this@Base)
                }
            } catch (e: Exception) {
                RemoteLog.error(
                    this@Base,
                    "Base.Onstart", "error getusers(), loadTimeStampEnumneration()",
                    e
                )
            }
        }

        //Slide out username menu when program was opened first time
        if (stordata.getBoolean("intro", true)) {
            // On first launch the "intro" flag is missing and defaults to true, so the drawer
            // opens behind an info dialog, and tapping its text closes both.
            drawer_layout.openDrawer(nav_view)
            val alert =
                AlertDialog.Builder(this@Base)
            alert.setView(R.layout.info)
            val dialog = alert.create()
            dialog.show()
            // The window is stretched to full screen and given a transparent background, so the
            // drawer opened above stays visible around the info layout.
            dialog.window.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
            dialog.window.setBackgroundDrawableResource(android.R.color.transparent)

            //Close info dialog on click
            dialog.findViewById<TextView>(R.id.infotextmenu).setOnClickListener {
                dialog.dismiss()
                drawer_layout.closeDrawer(nav_view)
            }
            // commit writes synchronously, so the flag is stored before onCreate continues and the
            // intro is shown only once.
            val prefedit = stordata.edit()
            prefedit.putBoolean("intro", false)
            prefedit.commit()
        }

        //close keyboard in drawer
        drawer_layout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

            }

            // Opening a drawer hides a soft keyboard left open by a focused field, so the keyboard
            // does not cover the menu.
            override fun onDrawerOpened(drawerView: View) {
                if (keyboardIsOpen(this@Base)) {
                    hideKeyboard(drawerView, this@Base)
                }
            }

            override fun onDrawerClosed(drawerView: View) {

            }

            override fun onDrawerStateChanged(newState: Int) {

            }
        })

        //create Icon Menu
        mainMenuRecycler.layoutManager = LinearLayoutManager(this)
        // The adapter is handed nav_view_menu, the same view whose checked item and listener
        // onStart sets.
        mainMenuRecycler.adapter = BaseAdapterMenu(this, nav_view_menu)

        // Stored error reports are uploaded on a separate background worker that does not wait for
        // the user polling above.
        GlobalScope.async {
            RemoteLog.uploadAllErrors(this@Base)
        }
    }

    //Set chosen Item from user
    override fun onStart() {
        super.onStart()
        nav_view_menu.itemIconPadding = 8
        // Runs on every start, so the highlighted item always follows the intent extra; without
        // the extra, email_inbox is checked.
        nav_view_menu.setCheckedItem(intent.getIntExtra("checkedItem", R.id.email_inbox))
        nav_view_menu.setNavigationItemSelectedListener(BaseStartListener(this))
    }

    /**
     * true shows the overlay and false hides it as INVISIBLE, which keeps its layout space. From a
     * background thread the change is posted with runOnUiThread and applied later; on the main
     * thread it applies at once.
     */
    fun aloading(i: Boolean) {
        if (!Looper.getMainLooper().isCurrentThread) {
            runOnUiThread {
                if (i) {
                    loading.visibility = View.VISIBLE
                } else if (!i) {
                    loading.visibility = View.INVISIBLE
                }
            }
        } else {
            if (i) {
                loading.visibility = View.VISIBLE
            } else if (!i) {
                loading.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Reads the current visibility, so right after aloading(true) from a background thread this
     * can still return false until the posted change runs.
     */
    fun isloading(): Boolean {
        return loading.visibility == View.VISIBLE
    }

    /**
     * Get objects connected to the chosen object of the activity and show them in a RecyclerView
     * @param activity context
     * @param id objectid
     */
    fun showConnectedObjects(activity: Activity, id: Long) {
        // The recycler's layout manager is set before the request. Any failure in the lookup, the
        // server call or parsing is logged through RemoteLog, and the list is then not filled.
        var connectedObjectTypes: List<ConnectedObjectType>

                val ca = CubeActionObject()
                // The action name and its ID parameter go to Khttp.cubeAction, and the response it
                // returns is parsed by ConnectedObjectType.parseJson.
                ca.name = "RalraVex.Data.Base.Actions.GetConnectedObjectTypes"
                ca.parameters.add(CubeActionObject.Parameter("ID", id))
                try {
                    activity.findViewById<RecyclerView>(R.id.connectedObjectsRecycler).layoutManager =
                        LinearLayoutManager(
                            activity
                        )
                    connectedObjectTypes =
                            ConnectedObjectType.parseJson(
                                Khttp.cubeAction(activity, ca)
                            )
                    activity.runOnUiThread(
                        ConnectedObjectsRunnable(
                            activity, connectedObjectTypes, id
                        )
                    )
                } catch (e: Exception) {
                    RemoteLog.error(
                        activity,
                        "ActivityManager.showConnectedObjects",
                        "error while loading connectedObjectsAdapter",
                        e
                    )
                }
            }
}
