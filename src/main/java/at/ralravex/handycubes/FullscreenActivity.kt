/*
 * Shows a full-screen WebView with scripting, DOM storage and pop-up windows enabled. It opens a
 * hosted SQLite viewer page whose url parameter is built from Login.out.
 */
package at.ralravex.handycubes

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

class FullscreenActivity : AppCompatActivity() {
    /**
     * The view is looked up on each access, so this only works after setContentView has run.
     */
    private val webView: WebView get() = findViewById(R.id.webView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        webView.webChromeClient = WebChromeClient()
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.setSupportMultipleWindows(true)
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.allowFileAccessFromFileURLs = false
        webView.settings.allowUniversalAccessFromFileURLs = false

        // Every navigation loads back into this same WebView instead of being handed to another
        // app.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                view?.loadUrl(url)
                return true
            }
        }

        // This header is sent with the first page request only. Later navigations through
        // loadUrl(url) carry no custom headers.
        val headers  = HashMap<String, String>()
        headers["Access-Control-Allow-Origin"] = "*"

        webView.loadUrl("https://inloop.github.io/sqlite-viewer/?url=http:///" + Login.out, headers)
    }
}
