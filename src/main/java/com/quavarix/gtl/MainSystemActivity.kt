/*
 * Shows one website inside a WebView, with a tinted status bar, a progress dialog driven by
 * page-load progress, and a back key that walks web history before closing the screen. onCreate
 * attaches the chrome client, checks connectivity, and only then calls loadWebsite, which
 * configures the view, installs MyBrowser and starts loading. The chrome client and showLoading
 * share progressDialog, which is created once and then reused. Inside the page, mailto and tel
 * links are handed to other apps as intents, and every other link loads in the same view.
 */
package com.quavarix.gtl

import android.annotation.TargetApi
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class MainSystemActivity : AppCompatActivity() {
    /**
     * Stays null until the first progress update below 100, then holds the same dialog for the
     * life of the activity.
     */
    var progressDialog: ProgressDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_system)
        changeStatusBarColor("#00574B")
        val webView: WebView = findViewById(R.id.webView)
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // Progress updates such as 10, 40 and 80 each call showLoading, but it shows the
                // dialog only once; the update at 100 dismisses it.
                if (newProgress == 100) {
                    if (progressDialog?.isShowing == true) progressDialog!!.dismiss()
                } else {
                    showLoading()
                }
            }
        }
        // Without a network, no URL is loaded, so the WebView stays blank and only the toast
        // appears.
        if (isConnected()) loadWebsite("http://logistics.example/") else Toast.makeText(this, "There is NO INTERNET CONNECTION", Toast.LENGTH_SHORT).show()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.back_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Only the back item closes the screen; the result of super is returned for every item,
        // including that one.
        if (item!!.itemId == R.id.action_back) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun isConnected(): Boolean {
        // This only checks that an active network exists, not that it can reach the site.
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        return activeNetwork != null
    }

    private fun showLoading() {
        // The dialog is built on first need, so repeated calls from onProgressChanged never stack
        // several dialogs.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this)
            progressDialog!!.setMessage("Loading...")
            progressDialog!!.isIndeterminate = true
        }
        if (!progressDialog!!.isShowing) progressDialog!!.show()
    }

    private fun changeStatusBarColor(color: String) {
        // Below Lollipop the call has no effect; parseColor throws IllegalArgumentException if the
        // string is not a valid color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.parseColor(color)
        }
    }

    private fun loadWebsite(url: String) {
        // MyBrowser is installed before loadUrl, so links followed inside the loaded page go
        // through its shouldOverrideUrlLoading.
        findViewById<WebView>(R.id.webView).webViewClient = MyBrowser()
        findViewById<WebView>(R.id.webView).settings.loadsImagesAutomatically = true
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        findViewById<WebView>(R.id.webView).settings.setAppCachePath(applicationContext.cacheDir.absolutePath)
        findViewById<WebView>(R.id.webView).settings.allowFileAccess = true
        findViewById<WebView>(R.id.webView).settings.allowFileAccessFromFileURLs = false
        findViewById<WebView>(R.id.webView).settings.allowUniversalAccessFromFileURLs = false
        findViewById<WebView>(R.id.webView).settings.setAppCacheEnabled(true)
        findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webView).settings.databaseEnabled = true
        findViewById<WebView>(R.id.webView).settings.allowContentAccess = true
        findViewById<WebView>(R.id.webView).settings.javaScriptCanOpenWindowsAutomatically = true
        findViewById<WebView>(R.id.webView).settings.setSupportMultipleWindows(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<WebView>(R.id.webView).settings.safeBrowsingEnabled = false
        }
        findViewById<WebView>(R.id.webView).settings.setGeolocationEnabled(true)
        // KitKat and later use a hardware layer, Honeycomb through Jelly Bean MR2 use a software
        // layer, and anything older keeps the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            findViewById<WebView>(R.id.webView).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT && Build.VERSION_CODES.JELLY_BEAN_MR2 >= Build.VERSION.SDK_INT) {
            findViewById<WebView>(R.id.webView).setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        findViewById<WebView>(R.id.webView).settings.cacheMode = WebSettings.LOAD_DEFAULT
        // The page loads only after every setting above has been applied.
        findViewById<WebView>(R.id.webView).loadUrl(url)
    }

    override fun onBackPressed() {
        // Back first steps through the WebView's own history and finishes the activity only when
        // there is nothing to go back to.
        if (findViewById<WebView>(R.id.webView).canGoBack()) {
            findViewById<WebView>(R.id.webView).goBack()
        } else {
            finish()
        }
    }

    private inner class MyBrowser : WebViewClient() {
        /**
         * Returning true tells the WebView not to handle the navigation itself, so the else branch
         * must call loadUrl for ordinary links to open in the same view.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.startsWith("mailto:")) {
                startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
            } else if (url.startsWith("tel:")) {
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
            } else {
                view.loadUrl(url)
            }
            return true
        }

        /**
         * This is the request-based overload for Android N and later, with the same routing as the
         * string overload above.
         */
        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri: Uri = request.url
            if (uri.toString().startsWith("mailto:")) {
                startActivity(Intent(Intent.ACTION_SENDTO, uri))
            } else if (uri.toString().startsWith("tel:")) {
                startActivity(Intent(Intent.ACTION_DIAL, uri))
            } else {
                // process other types of hrefs
                view.loadUrl(uri.toString())
            }
            return true
        }
    }
}
