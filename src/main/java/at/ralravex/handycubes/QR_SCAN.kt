/*
 * Scans a QR code with the camera and turns its comma-separated text into a login step. With one
 * or two parts (address, then optional user name) it hands them to Login. With three parts (user,
 * hash, address) it fills Session, saves the completed address as the "url" setting, and logs in
 * online through Khttp or offline against stored users. A successful login writes to the
 * "handyCubesSE" preferences and opens project_overview.
 */
package at.ralravex.handycubes

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.base.User
import at.ralravex.handycubes.diary.project_overview
import at.ralravex.handycubes.utils.internetAvailable
import at.ralravex.handycubes.utils.toast
import at.ralravex.handycubes.utils.urlCompleter
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView

class QR_SCAN : AppCompatActivity(), ZXingScannerView.ResultHandler {
    /**
     * This is created in onCreate, so the non-null assertions in onResume and onPause hold.
     */
    private var mScannerView: ZXingScannerView? = null
    lateinit var stordata : SharedPreferences

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        mScannerView = ZXingScannerView(this)
        setContentView(mScannerView)
        stordata = getSharedPreferences("handyCubesSE", Context.MODE_PRIVATE)
    }

    override fun onResume() {
        super.onResume()
        // This activity is registered for results before the camera starts, on every resume.
        mScannerView!!.setResultHandler(this)
        mScannerView!!.startCamera()
    }

    override fun onPause() {
        super.onPause()
        mScannerView!!.stopCamera()
    }

    override fun handleResult(rawResult: Result) {
        val qrinhalt = rawResult.getText()
        // The text is split on commas and each part is trimmed. An empty scan gives one empty
        // part, so nothing below starts. For example, "a, b ,c" gives [a, b, c], which is the
        // three-part login.
        val qrdt = qrinhalt.split(",").map { it.trim() }
        var stayedlogged : Boolean
        // Any count other than 1 to 3 starts nothing and only reaches onBackPressed.
        when (qrdt.size) {
            1 -> {
                if (qrdt[0].count() > 0) {
                    val intent = (Intent(this, Login::class.java))
                    intent.putExtra("url", qrdt[0])
                    startActivity(intent)
                    finish()
                }
            }
            2 -> {
                if (qrdt[0].count() > 0) {
                    val intent = (Intent(this, Login::class.java))
                    intent.putExtra("url", qrdt[0])
                    intent.putExtra("username", qrdt[1])
                    startActivity(intent)
                    finish()
                }
            }
            3 -> {
                // The three-part form is ordered user, hash, address, unlike the address-first
                // one- and two-part forms.
                Session.user = qrdt[0]
                Session.password = qrdt[1]
                Session.url = qrdt[2]
                this.getSettingsRepository().save(Settings("url", urlCompleter(qrdt[2])))
                // Here intent is still the Intent that started this activity, because the local
                // intent values exist only in inner blocks.
                stayedlogged = intent.getBooleanExtra("isStayedLogged", false)
                if (internetAvailable(this)) {
                    val result = Khttp.login(this, qrdt[0], qrdt[1])
                    if (result["Success"] == true) {
                        val prefs = stordata.edit()
                        prefs.putString("username", qrdt[0])
                        prefs.putString("hash", qrdt[1])
                        prefs.putString("url", qrdt[2])
                        prefs.putString("token", Session.token)
                        // This is stored as the text "1" or "0", not as a boolean.
                        prefs.putString("stayLogged", when (stayedlogged) { true -> "1"; false -> "0" })
                        prefs.commit()
                        Khttp.userdata(this)
                        val intent = Intent(this, project_overview::class.java)
                        intent.putExtra("USER", Session.user)
                        startActivity(intent)
                        finish()
                    } else {
                        toast(result["Error"].toString())
                        val user = User.getLastUser(this)
                        // Only when the server could not be asked, and with the hash stored at the last login.
                        if (user != null && result["Refused"] != true) {
                            // The fallback opens projects only if both the name and the trimmed
                            // hash equal the scanned ones.
                            if (Session.user == user.USER && user.HASH.trim() == qrdt[1].trim()) {
                                val intent = Intent(this, project_overview::class.java)
                                intent.putExtra("USER", Session.user)
                                startActivity(intent)
                                finish()
                            }
                        }
                    }
                } else {
                    // Without internet, the scan is accepted only for a known user whose stored
                    // hash matches, and only stayLogged is written.
                    if (User.exists(this, qrdt[0]) && User.hashMatches(this, qrdt[0], qrdt[1])) {
                        val prefs = stordata.edit()
                        prefs.putString("stayLogged", when (stayedlogged) { true -> "1"; false -> "0" })
                        prefs.commit()

                        val intent = Intent(this, project_overview::class.java)
                        intent.putExtra("USER", Session.user)
                        startActivity(intent)
                        finish()
                    } else
                        toast("kein Internet verfügbar!")
                }
            }
        }
        // This runs after every branch, so the scanner also closes when no case matched or a login
        // failed.
        onBackPressed()
    }
}
