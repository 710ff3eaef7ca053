/*
 * Runs the login screen: it fills the URL, user and password fields from the private preferences,
 * can log in by itself when the stay-logged flag is set, and offers hidden developer tools for the
 * error log, database export and data wipe. onCreate hides the developer buttons and opens the
 * preferences, and onStart reads them, so onCreate must run first. onStart fills the fields, may
 * call login() at once, and then registers all listeners. login() turns the password field into a
 * hash, tries Khttp.login online or the local User data offline, and on success opens the start
 * screen named by the "StartApp" preference. The Session object carries the user, the password
 * hash and the token to the screens opened from here.
 */
package at.ralravex.handycubes

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView

import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.base.User
import at.ralravex.handycubes.diary.DialogAdapter
import at.ralravex.handycubes.diary.project_overview
import at.ralravex.handycubes.email.Inbox
import at.ralravex.handycubes.statusReport.StatusReportSearch
import at.ralravex.handycubes.utils.hashpwd
import at.ralravex.handycubes.utils.internetAvailable
import at.ralravex.handycubes.utils.toast
import at.ralravex.handycubes.utils.urlCompleter
import at.ralravex.handycubes.utils.urlViewer

import java.io.File

import org.jetbrains.anko.alert

class Login : AppCompatActivity() {

    /**
     * Holds the keys username, hash, url, token, stayLogged and StartApp. It is assigned in
     * onCreate and first read in onStart, so nothing may touch it before onCreate.
     */
    lateinit var stordata: SharedPreferences
    /**
     * Counts taps on imageView3. Only the seventh tap reveals the developer buttons, because later
     * taps pass 7 and the == test never matches again. The count starts at 0 with each new
     * instance of the activity.
     */
    var developcount = 0

    companion object {
        /**
         * The export handler sets this to the copied database file of Session.user, and the viewer
         * URL is built from it. It lives in the companion, so it is shared across instances and
         * reachable as Login.out.
         */
        var out: File? = null
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login)

        //Entwickler Optionen
        findViewById<Button>(R.id.export).visibility = INVISIBLE
        // The four developer buttons start hidden on each creation, and only the tap counter in
        // onStart shows them again.
        findViewById<Button>(R.id.export2).visibility = INVISIBLE
        findViewById<Button>(R.id.systemversion).visibility = INVISIBLE
        findViewById<Button>(R.id.errorBtn).visibility = INVISIBLE

        // MODE_PRIVATE limits the file to this app. The file survives restarts until deleteAppData
        // clears all app data.
        stordata = getSharedPreferences("handyCubesSE", Context.MODE_PRIVATE)
    }

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n")
    override fun onStart() {
        super.onStart()
        //Entwickler Optionen
        findViewById<ImageView>(R.id.imageView3).setOnClickListener {
            developcount++
            if (developcount == 7) {
                findViewById<Button>(R.id.export).visibility = VISIBLE
                findViewById<Button>(R.id.export2).visibility = VISIBLE
                findViewById<Button>(R.id.systemversion).visibility = VISIBLE
                findViewById<Button>(R.id.errorBtn).visibility = VISIBLE
            }
        }

        //Permissionstuff
        requestPermission()

        //Alle Felder eintragen
        findViewById<EditText>(R.id.urlfield).setText(urlViewer(stordata.getString("url","service.example/CubesWebService")!!))
        // When no url is stored, the URL field falls back to the default service address, and the
        // user field falls back to the demo user name.
        findViewById<EditText>(R.id.userfield).setText(stordata.getString("username", "max.mustermann"))

        // On a first start the password field is empty and the demo name is shown, so the demo
        // password goes only into Session and the field stays blank. In every other case the field
        // gets the stored hash, and login() takes a 44-character value as it is instead of hashing
        // it again.
        if(findViewById<EditText>(R.id.passwordfield).text.isEmpty() && findViewById<EditText>(R.id.userfield).text.toString() == "max.mustermann"){
            Session.password = "<DEMO_PASSWORD>"
        }else{
            findViewById<EditText>(R.id.passwordfield).setText(stordata.getString("hash", ""))
        }
        //stayLogged zurücksetzen, wenn im Intent übergeben
        if (intent.hasExtra("stayLogged")) {
            val prefs = stordata.edit()
            prefs.putString("stayLogged", "0")
            prefs.commit()
        }

        //Wenn stayLogged aktiviert
        if (stordata.getString("stayLogged", "0") == "1") {
            // With internet, the fields are refilled from the preferences and login() runs at
            // once, as if the button had been pressed. Without internet, Session is filled from
            // the stored user, hash and token and project_overview opens without any check.
            if(internetAvailable(this)){//prüfen ob interet vorhanden
                findViewById<CheckBox>(R.id.userCheckBox).isChecked = true
                findViewById<EditText>(R.id.urlfield).setText(stordata.getString("url", ""))
                findViewById<EditText>(R.id.passwordfield).setText(stordata.getString("hash", ""))
                findViewById<EditText>(R.id.userfield).setText(stordata.getString("username", ""))
                login()
            }else{
                Session.user = stordata.getString("username","")
                Session.password = stordata.getString("hash","")
                Session.token = stordata.getString("token","")
                val intent = Intent(this,project_overview::class.java)
                intent.putExtra("USER", Session.user)
                startActivity(intent)
                finish()
            }
        } else if(findViewById<EditText>(R.id.userfield).text.contains("max.mustermann").not()){
            Session.password = "<DEMO_PASSWORD>"
            findViewById<EditText>(R.id.passwordfield).setText("")
            findViewById<EditText>(R.id.passwordfield).setSelection(0)
        }

        // These extras are applied after the automatic login, so they override what was filled in
        // above. With both extras only the password is left to type. With url alone, the user
        // field is also cleared and gets the focus.
        if(intent.hasExtra("username") && intent.hasExtra("url")){
            findViewById<EditText>(R.id.userfield).setText(intent.extras.getString("username"))
            findViewById<EditText>(R.id.urlfield).setText(intent.extras.getString("url"))
            findViewById<EditText>(R.id.passwordfield).setText("")
            findViewById<EditText>(R.id.passwordfield).requestFocus()
            findViewById<EditText>(R.id.passwordfield).setSelection(0)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
        if(!intent.hasExtra("username") && intent.hasExtra("url")){
            findViewById<EditText>(R.id.urlfield).setText(intent.extras.getString("url"))
            findViewById<EditText>(R.id.userfield).setText("")
            findViewById<EditText>(R.id.userfield).requestFocus()
            findViewById<EditText>(R.id.userfield).setSelection(0)
            findViewById<EditText>(R.id.passwordfield).setText("")
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }

        //Error
        findViewById<Button>(R.id.errorBtn).setOnClickListener {
            // The error dialog opens with an empty list. The query button stores the typed user in
            // Session.user, which also changes the user the other screens see.
            var alert = AlertDialog.Builder(this)
            alert.setView(R.layout.dialog_errorlog)
            val selectdialog = alert.create()
            selectdialog.show()

            //Adapter Initialisieren
            selectdialog.findViewById<RecyclerView>(R.id.dialogRecycler).layoutManager = LinearLayoutManager(this)
            selectdialog.findViewById<RecyclerView>(R.id.dialogRecycler).addItemDecoration(DividerItemDecoration(this,DividerItemDecoration.VERTICAL))
            selectdialog.findViewById<RecyclerView>(R.id.dialogRecycler).adapter = DialogAdapter(emptyList())


            if(Session.user.isNotEmpty()){
                selectdialog.findViewById<EditText>(R.id.dialogUser).setText(Session.user)
            }

            selectdialog.findViewById<Button>(R.id.dialogQueryBtn).setOnClickListener {
                try {
                    selectdialog.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                    Session.user = selectdialog.findViewById<EditText>(R.id.dialogUser).text.toString()

                    // Any exception from RemoteLog.getAllErrors is only printed, and the list then
                    // keeps its previous adapter.
                    selectdialog.findViewById<RecyclerView>(R.id.dialogRecycler).adapter = DialogAdapter(RemoteLog.getAllErrors(this))
                }catch(e:Exception){
                    println(e.toString())
                }
            }

        }

        //Exports
        //Export-Button (die Datenbank wird in das lokale Dateisystem kopiert und in einem browserbasierten SQL-Viewer geöffnet)
        findViewById<Button>(R.id.export).setOnClickListener {
            alert("Möchten sie die Datenbanken exportieren?".trimMargin()) {
                title = "Warnung!"
                positiveButton(android.R.string.yes) {
                    it.dismiss()
                    // The whole parent folder of the user's database is copied with overwrite to
                    // exportdb in the app's external files folder. out then points at the copied
                    // file named after Session.user.
                    if (getDatabasePath(Session.user).parentFile.exists()) {


                        getDatabasePath(Session.user).parentFile.copyRecursively(
                                File(getExternalFilesDir(null),"exportdb"),
                                true)
                        out = File(getExternalFilesDir(null), "exportdb/" + Session.user)

                        startActivity(Intent(ctx,FullscreenActivity::class.java))
                        // The viewer is opened in a browser with the exported path inside its
                        // query string. FullscreenActivity is started just before it.
                        val uri = Uri.parse("http://inloop.github.io/sqlite-viewer/?url=http:///${Login.out}")
                        val openDB = Intent(Intent.ACTION_VIEW, uri)
                        openDB.putExtra("Access-Control-Allow-Origin","*")
                        startActivity(openDB)
                    }else{
                        toast(this@Login,"Keine Datenbanken gefunden!")
                    }
                }
                negativeButton(android.R.string.no) {
                    it.dismiss()
                }
            }.show()
        }

        //Alle Daten löschen
        findViewById<Button>(R.id.export2).setOnClickListener {
            // Despite the export2 id, this button wipes all app data after a confirmation.
            alert("Möchten sie alle Daten inkl. der Datenbanken löschen?".trimMargin()) {
                title = "Warnung!"
                positiveButton(android.R.string.yes) {
                    it.dismiss()
                    deleteAppData()
                }
                negativeButton(android.R.string.no) {
                    it.dismiss()
                }
            }.show()
        }
        findViewById<Button>(R.id.systemversion).setOnClickListener {
            // Shows the Android API level of the device, not an app version.
            alert("Systemversion: ${Build.VERSION.SDK_INT}") {
                positiveButton(android.R.string.yes) {
                    it.dismiss()
                }
            }.show()
        }

        findViewById<ImageView>(R.id.qr).setOnClickListener {
            scanQR()
        }
        // Each time the URL field gains focus a warning appears first. Yes opens a second dialog
        // with an editor prefilled with the current URL. No clears the focus and hides the
        // keyboard, so the warning does not show again at once.
        findViewById<EditText>(R.id.urlfield).setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                alert("Möchten sie wirklich die URL ändern?".trimMargin()) {
                    title = "Warnung!"
                    positiveButton(android.R.string.yes) {
                        it.dismiss()
                        val alert: AlertDialog.Builder = AlertDialog.Builder(ctx)
                        val edittext = EditText(ctx)
                        alert.setTitle("URL")
                        edittext.setSingleLine(false)
                        edittext.setText(findViewById<EditText>(R.id.urlfield).text.toString())
                        edittext.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(0,157,220))); //#009DDC
                        alert.setView(edittext)
                        alert.setIcon(R.drawable.url_white)

                        // OK writes the edited text back and moves the focus to the user field.
                        // The URL field therefore loses focus and warns again only when it is
                        // focused anew. There is no cancel button, so closing the dialog any other
                        // way leaves the field unchanged.
                        alert.setPositiveButton("OK") { dialog, whichButton ->
                            dialog.dismiss()
                            findViewById<EditText>(R.id.urlfield).setText(edittext.text.toString())
                            findViewById<EditText>(R.id.userfield).requestFocus()
                        }
                        val alertdialog = alert.create()
                        // The keyboard is requested as always visible so the URL can be edited
                        // straight away.
                        alertdialog.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                        alertdialog.show()
                    }
                    negativeButton(android.R.string.no) {
                        it.dismiss()
                        findViewById<EditText>(R.id.urlfield).clearFocus()
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                    }
                }.show()
            }
        }
        // Enter is blocked only while the field is empty, and only the ACTION_UP event shows the
        // toast and is consumed. ACTION_DOWN returns false and passes on.
        findViewById<EditText>(R.id.urlfield).setOnKeyListener { v, keyCode, event ->
            if (findViewById<EditText>(R.id.urlfield).text.isEmpty() && keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.action == KeyEvent.ACTION_UP) {
                    toast(this,"Bitte URL eingeben!")

                    return@setOnKeyListener true
                }
            }
            false
        }
        // Works like the URL field: Enter on an empty user field shows a toast on key-up and is
        // consumed.
        findViewById<EditText>(R.id.userfield).setOnKeyListener { v, keyCode, event ->
            if (findViewById<EditText>(R.id.userfield).text.isEmpty() && keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.action == KeyEvent.ACTION_UP) {
                    toast(this,"Bitte Username eingeben!")
                    return@setOnKeyListener true
                }
            }
            false
        }
        // Enter in the password field only hides the keyboard and does not start login(). Only
        // key-up is consumed.
        findViewById<EditText>(R.id.passwordfield).setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.action == KeyEvent.ACTION_UP) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    if (currentFocus != null) {
                        imm.hideSoftInputFromWindow(currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                    }
                    return@setOnKeyListener true
                }

            }
            false
        }

        findViewById<Button>(R.id.loginbutton).setOnClickListener {
            login()
        }

        //Tastatur durch TouchEvents ausblenden
        window.decorView.rootView.setOnTouchListener { view, motionEvent ->
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (currentFocus != null) {
                imm.hideSoftInputFromWindow(currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
            true
        }

    }//end OnStart

    //Login - Versuch
    fun login() {
        // Session.user is taken from the field before anything else, because both the online and
        // the offline checks below read it.
        Session.user = findViewById<EditText>(R.id.userfield).text.toString()

        val settingsRepository = getSettingsRepository(this)

        // The completed URL is saved before Khttp.login is called.
        settingsRepository.save(Settings("url", urlCompleter(findViewById<EditText>(R.id.urlfield).text.toString())))

        // The demo user keeps the password held in Session and hashes it only when it is not
        // already 44 characters long, so a second attempt does not hash it twice. For other users,
        // a 44-character field value is taken as the stored hash, and anything else is hashed. For
        // example, a typed "secret" has 6 characters and becomes hashpwd("secret").
        if (findViewById<EditText>(R.id.userfield).text.toString() == "max.mustermann") {
            if (Session.password.length != 44) {
                Session.password = hashpwd(Session.password)
            }
        } else {
            if (findViewById<EditText>(R.id.passwordfield).text.length == 44) {
                Session.password = findViewById<EditText>(R.id.passwordfield).text.toString()
            } else {
                Session.password = hashpwd(findViewById<EditText>(R.id.passwordfield).text.toString())
            }
        }
        if(internetAvailable(this)){
            val result = Khttp.login(this, Session.user, Session.password)
            // The value is compared with true, so a missing "Success" key or any other value leads
            // to the failure branch.
            if (result["Success"] == true) {
                // On success the preferences store the user, the trimmed hash, the URL field text
                // as typed (not completed), Session.token as it stands after Khttp.login, and the
                // checkbox state as "1" or "0".
                val prefs = stordata.edit()
                prefs.putString("username", findViewById<EditText>(R.id.userfield).text.toString())
                prefs.putString("hash", Session.password.trim())
                prefs.putString("url", findViewById<EditText>(R.id.urlfield).text.toString())
                prefs.putString("token",Session.token)
                prefs.putString("stayLogged", if (findViewById<CheckBox>(R.id.userCheckBox).isChecked) "1" else "0")
                prefs.commit()

                val settingsRepository = getSettingsRepository(this)
                settingsRepository.save(Settings("url", urlCompleter(findViewById<EditText>(R.id.urlfield).text.toString())))

                // User data is loaded before the start screen opens. The next screen is picked
                // from three known StartApp values, with "Bautagebuch" as the default.
                Khttp.userdata(this)
                //Intent wo hin soll
                var i: Intent? = null
                when (stordata.getString("StartApp", "Bautagebuch")) {
                    "Bautagebuch" -> i = Intent(this, project_overview::class.java)
                    "StatusReport" -> i = Intent(this, StatusReportSearch::class.java)
                    "Email" -> i = Intent(this, Inbox::class.java)
                }
                i?.putExtra("USER", Session.user)
                startActivity(i)
                finish()

            } else {
                // When the server could not be asked, the last known local user may still get in
                // offline.
                val actUser = User.getLastUser(this)
                // Only when the server could not be asked: a refusal of the credentials stands.
                if (actUser!=null && result["Refused"] != true){
                    // Both checks must hold: the field must equal the last user's USER, and the
                    // preferences must hold matching credentials for that user.
                    if (findViewById<EditText>(R.id.userfield).text.toString() == actUser.USER && matchesStoredCredentials(actUser.USER, Session.password)){
                        val intent = Intent(this, project_overview::class.java)
                        intent.putExtra("USER",Session.user)
                        startActivity(intent)
                        finish()
                        return
                    }
                }
                // When no fallback applies, the click listener is set again and the user stays on
                // this screen to retry.
                findViewById<Button>(R.id.loginbutton).setOnClickListener { login() }
            }
        }else{
            // Offline login depends only on the local User data. On success only the stay-logged
            // flag is written, and the stored hash and token stay as they were.
            if(User.exists(this,findViewById<EditText>(R.id.userfield).text.toString()) && User.hashMatches(this, Session.user, Session.password)) {
                val prefs = stordata.edit()
                prefs.putString("stayLogged", if (findViewById<CheckBox>(R.id.userCheckBox).isChecked) "1" else "0")
                prefs.commit()

                var i: Intent? = null
                when (stordata.getString("StartApp", "Bautagebuch")) {
                    "Bautagebuch" -> i = Intent(this, project_overview::class.java)
                    "StatusReport" -> i = Intent(this, StatusReportSearch::class.java)
                    "Email" -> i = Intent(this, Inbox::class.java)
                }

                i?.putExtra("USER", Session.user)
                startActivity(i)
                finish()
            }else{
                // The toast is posted through runOnUiThread, so it also shows if login() is called
                // off the UI thread.
                runOnUiThread {
                    toast(this,"kein Internet verfügbar!")
                }
                findViewById<Button>(R.id.loginbutton).setOnClickListener { login() }
            }
        }


    }//end Login method

    /**
     * Returns true only when the stored username equals user and a stored hash exists. A stored
     * value of 44 characters is compared directly, and any other value is hashed first. For
     * example, a stored "abc" is compared as hashpwd("abc"). Both sides are trimmed before the
     * comparison.
     */
    private fun matchesStoredCredentials(user: String, password: String): Boolean {
        val storedUser = stordata.getString("username", "")
        val stored = stordata.getString("hash", "") ?: ""
        if (storedUser != user || stored.isEmpty()) return false
        val storedHash = if (stored.length == 44) stored else hashpwd(stored)
        return storedHash.trim() == password.trim()
    }

    fun scanQR(){
        // The keyboard is hidden before the scanner opens, and the checkbox state is passed on as
        // "isStayedLogged".
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        val i = Intent(this,QR_SCAN::class.java)
        i.putExtra("isStayedLogged",findViewById<CheckBox>(R.id.userCheckBox).isChecked)
        startActivity(i)
    }

    //Permission Requestor

    fun requestPermission(){
        // Only the permissions still denied among the five checked are requested, all in one
        // request with code 1. No request is made when all are granted.
        var lst = mutableListOf<String>()
        if(checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED){ lst.add(android.Manifest.permission.CAMERA) }
        if(checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){ lst.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) }
        if(checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){ lst.add(android.Manifest.permission.READ_EXTERNAL_STORAGE) }
        if(checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED){ lst.add(android.Manifest.permission.READ_PHONE_STATE) }
        if(checkSelfPermission(android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED){ lst.add(android.Manifest.permission.READ_CALL_LOG) }

        if(lst.isNotEmpty())
            requestPermissions(lst.toTypedArray(),1)
    }

    fun deleteAppData(){
        try {
            (getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager).clearApplicationUserData()
        }catch(e:Exception){
            RemoteLog.error(this,"handyCubes/developermenu/cleardata","Fehler beim AppDaten löschen",e)

        }
    }

}//end class
