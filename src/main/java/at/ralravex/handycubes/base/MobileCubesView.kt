/*
 * Shows a web page inside this activity. The activity's layout is inflated into the
 * inflateableView container found in the window's view tree. A login URL is then fetched from
 * MobileCubeClientApiHandler.getLogin inside a coroutine and loaded into the WebView.
 */
package at.ralravex.handycubes.base

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import at.ralravex.handycubes.R
import at.ralravex.handycubes.utils.MobileCubeClientApiHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class MobileCubesView: Base() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val inflater = LayoutInflater.from(this)
        val rootView = this.window.decorView.rootView
        val inflateableView = rootView.findViewById<ConstraintLayout>(R.id.inflateableView)

        inflater.inflate(R.layout.activity_mobile_cubes_view, inflateableView as ViewGroup)

        val mcWebView = this.findViewById<WebView>(R.id.mobileCubesWebView)
        mcWebView.webChromeClient = WebChromeClient()

        GlobalScope.async {
            val url = MobileCubeClientApiHandler.getLogin(this@MobileCubesView)

            // WebView may only be touched on the UI thread, so the URL fetched in the coroutine is
            // handed back here before loading.
            this@MobileCubesView.runOnUiThread {
                mcWebView.loadUrl(url)
            }
        }
    }
}
