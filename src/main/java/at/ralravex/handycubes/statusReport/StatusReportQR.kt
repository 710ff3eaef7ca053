/*
 * Scans a QR code with the camera to start a status report for a parent object. onCreate creates
 * the scanner view with the default viewfinder and asks for camera permission. The camera runs
 * only between onResume and onPause, with this activity registered as the result handler. A
 * numeric scan opens StatusReportFiles with a fresh entry, anything else restarts the scanner, and
 * back leads to StatusReportSearch.
 */
package at.ralravex.handycubes.statusReport

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import at.ralravex.handycubes.email.InstanceHolder
import at.ralravex.handycubes.utils.requestPermission

import com.google.zxing.Result

import me.dm7.barcodescanner.core.IViewFinder
import me.dm7.barcodescanner.core.ViewFinderView
import me.dm7.barcodescanner.zxing.ZXingScannerView

class StatusReportQR : AppCompatActivity(), ZXingScannerView.ResultHandler {
    /**
     * Set in onCreate; the lifecycle methods assume it is non-null.
     */
    private var mScannerView: ZXingScannerView? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        mScannerView = object : ZXingScannerView(this@StatusReportQR) {
            override fun createViewFinderView(context: Context): IViewFinder {
                return ViewFinderView(context)
            }
        }
        setContentView(mScannerView)
        requestPermission(this, Manifest.permission.CAMERA)
    }

    public override fun onResume() {
        super.onResume()
        mScannerView!!.setResultHandler(this) // Register ourselves as a handler for scan results.
        mScannerView!!.startCamera()          // Start camera on resume
    }

    public override fun onPause() {
        super.onPause()
        mScannerView!!.stopCamera()           // Stop camera on pause
    }

    /**
     * The scanner closes before the next screen opens. Example: "4711" becomes parentObject 4711
     * in a new entry stored under "statusreportentry", while "abc", a decimal or a value beyond
     * Long's range gives null and launches a fresh scanner.
     */
    override fun handleResult(rawResult: Result) {
        this.finish()
        val parentObjectID= rawResult.text.toLongOrNull()
        if (parentObjectID!=null){
            val startMain = Intent(this, StatusReportFiles::class.java)
            val statusReportEntry=StatusReportEntry()
            statusReportEntry.parentObject=parentObjectID
            InstanceHolder.addObjectForKey(statusReportEntry, "statusreportentry")
            startActivity(startMain)
        }else{
            val startMain = Intent(this, StatusReportQR::class.java)
            startActivity(startMain)
        }
    }

    override fun onBackPressed() {
        this.finish()
        val startMain = Intent(this, StatusReportSearch::class.java)
        startActivity(startMain)
    }
}
