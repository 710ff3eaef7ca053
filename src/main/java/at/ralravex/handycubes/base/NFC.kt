/*
 * A started service that posts a notification naming the user's company when it is created, but
 * only if the device has an NFC adapter; without one, onCreate returns before notifying.
 * onStartCommand returns START_STICKY, so the system may recreate the service after killing it.
 */
package at.ralravex.handycubes.base

import android.app.Service
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.IBinder
import at.ralravex.handycubes.utils.NotificationHelper
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class NFC: Service() {
    override fun onCreate() {
        super.onCreate()

        val mNfcAdapter =  NfcAdapter.getDefaultAdapter(this) ?: return

        mNfcAdapter.isEnabled
        var n = NotificationHelper(this)
        var nb = n.getChannelNotification("Zeiterfassung an ${User.getCompany(this)} gesendet.", "NFC TEST")
        n.manager.notify(123, nb.build())
    }

    override fun onBind(intent: Intent?): IBinder? {
        TODO("not implemented")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        GlobalScope.async {
        }
        return START_STICKY
    }
}
