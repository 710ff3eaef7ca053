package at.ralravex.handycubes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.view.View
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.EditText
import android.widget.TextView
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.callingService.ForgroundService
import at.ralravex.handycubes.diary.project_overview
import at.ralravex.handycubes.utils.SyncQue
import at.ralravex.handycubes.utils.UserThread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import standin.server.StandInServer
import java.io.File
import java.time.Duration

/**
 * Test helpers: each test gets a fresh server stand-in with its seed data, the app's url setting
 * pointing at it, and the app's process-wide state as a new process has it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StandInServer
    val app: ExceptionHandler get() = RuntimeEnvironment.getApplication() as ExceptionHandler
    val prefs get() = app.getSharedPreferences("handyCubesSE", Context.MODE_PRIVATE)

    @Before fun startServer() {
        ShadowLog.stream = System.out
        Session.user = ""; Session.password = ""; Session.token = ""; Session.userId = 0; Session.inboxid = 0
        Session.emailaccountids.clear()
        (field(SqlHelper, "instanceList") as HashMap<*, *>).clear()
        field(SettingsRepository, "instance", null)
        project_overview.threadrunning = false
        project_overview.syncthreadrunning = false
        val permissions = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        shadowOf(app).grantPermissions(*permissions)
        // Public folders (Downloads) inside external storage, as on a device; FileProvider keeps the
        // roots it saw first, and each test has its own folders.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        server = StandInServer.start()
        prefs.edit().putString("url", server.url.removeSuffix("/ClientApi/ExecuteJsonCommand")).commit()
    }

    @After fun stopServer() {
        // A first download still running would write into the next test's database.
        if (project_overview.threadrunning) { waitUntil(60) { !project_overview.threadrunning }; Thread.sleep(1500) }
        // So would the app's user threads (e.g. the download's poll, which posts to the main looper).
        Thread.getAllStackTraces().keys.filterIsInstance<UserThread>().forEach { it.join(5000) }
        server.stop()
        // What the process keeps after a test: the queue's timer, the service, Base's crash handler.
        app.syncQue.timer.cancel()
        ForgroundService.instance = null
        Thread.setDefaultUncaughtExceptionHandler(null)
    }

    /** Reads (or, with a value, writes) a private field of a companion object. */
    private fun field(companion: Any, name: String, vararg value: Any?): Any? {
        val f = companion.javaClass.enclosingClass.getDeclaredField(name).apply { isAccessible = true }
        if (value.isNotEmpty()) f.set(null, value[0])
        return f.get(null)
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** The intent of the activity the app started last (earlier ones are dropped), or null. */
    fun lastStarted(): Intent? = shadowOf(app).nextStartedActivity.also { shadowOf(app).clearNextStartedActivities() }

    /** Starts the activity that the app started last, with its intent. */
    @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
    fun next(from: Activity): Activity {
        val intent = lastStarted() ?: throw AssertionError("no activity started")
        return start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** Runs the main looper until [done] holds: background threads post their results there. */
    fun waitUntil(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail("condition not met in $seconds s")
    }

    /** Runs one round of the upload queue (or the given steps of it), as its 30 s timer does. */
    fun syncRound(vararg steps: String = arrayOf("seekNewTask", "runTasks", "clearList")) = runBlocking {
        app.syncQue.mutex.withLock { for (m in steps) SyncQue::class.java.getDeclaredMethod(m).apply { isAccessible = true }.invoke(app.syncQue) }
    }

    /** Runs what is queued on the main looper, e.g. a dialog button's click. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A view of row [i] of a mail list, and the subjects of all its rows. */
    fun row(r: RecyclerView, i: Int, id: Int): View = r.findViewHolderForAdapterPosition(i)!!.itemView.findViewById(id)
    fun subjects(r: RecyclerView) = (0 until r.adapter!!.itemCount).map { (row(r, it, R.id.email_betreff) as TextView).text.toString() }

    /** Scrolls the list down at its end, as a user's swipe does. */
    fun scroll(r: RecyclerView) =
        RecyclerView::class.java.getDeclaredMethod("dispatchOnScrolled", Int::class.java, Int::class.java).apply { isAccessible = true }.invoke(r, 0, 40)

    /** Taps an item of a toolbar's menu (once the action bar has filled it). */
    fun menu(a: Activity, toolbar: Int, item: Int) {
        val t = a.findViewById<Toolbar>(toolbar)
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); t.menu.findItem(item) != null }
        t.menu.performIdentifierAction(item, 0)
    }

    /** Taps the take-photo item of [toolbar]; the camera app writes a JPEG into the file [photo] gives. */
    fun takePhoto(a: Activity, toolbar: Int, photo: () -> File) {
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Shoot" } })
        menu(a, toolbar, R.id.take_pic)
        val shot = shadowOf(a).nextStartedActivity
        photo().writeBytes(byteArrayOf(-1, -40, -1, -39))
        shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null)
    }

    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)
    fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /** Logs in on the login screen as a user would and returns that screen. */
    fun login(user: String = "erika.musterfrau", password: String = "Musterfrau#2024"): Login {
        val login = start(Login::class.java)
        type(login, R.id.userfield, user)
        type(login, R.id.passwordfield, password)
        click(login, R.id.loginbutton)
        return login
    }

    /** Logs in and opens the start screen the app chose (the project overview unless pref StartApp says otherwise). */
    fun loggedIn(user: String = "erika.musterfrau", password: String = "Musterfrau#2024"): Activity = next(login(user, password))
}
