/*
 * Shows a book's document inside a WebView by taking the Book from the intent and turning its
 * drive id into a viewer URL. onCreate runs initVariable before initView, so book and pdfUrl are
 * set before the layout, ads and WebView are prepared and the URL is loaded. WebView callbacks
 * show a loader and a progress label while pages load. If an error arrives while offline, a
 * network dialog is shown that closes the screen. The menu reloads the page or shares the book by
 * name.
 */
package com.garvavia.nctbteachersguide.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.garvavia.nctbteachersguide.R
import com.garvavia.nctbteachersguide.data.model.Book
import com.garvavia.nctbteachersguide.utils.AppUtil
import com.garvavia.nctbteachersguide.utils.NetworkUtil
import com.garvavia.nctbteachersguide.utils.PathUtil
import kotlinx.android.synthetic.main.activity_read_online.*

class ReadOnlineActivity : BaseActivity() {


    // Holds the activity itself so the anonymous WebView clients can pass a Context to the network
    // dialog and to the share helper.
    private lateinit var mContext: Context
    private lateinit var book: Book
    private lateinit var pdfUrl: String
    // Counts errors received while the network is down, and only the first one acts: three failing
    // requests offline give counts 1, 2 and 3, but only one blank page and one dialog.
    var errorCount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initVariable()
        initView()
    }

    // Both lateinit fields are assigned only when the extras hold "book_bundle"; without that key,
    // the read of pdfUrl in initView throws because the property was never set.
    private fun initVariable() {
        mContext = this
        val extras = intent.extras
        if (extras != null) {
            if (extras.containsKey("book_bundle")) {
                book = extras.getParcelable("book_bundle")
                pdfUrl = PathUtil.generateViewUrl(book.drive_id)
                title = book.name
            }
        }
    }

    private fun initView() {
        // The fullscreen flag and the hidden action bar are applied before setContentView, so
        // landscape shows the page without bars while portrait keeps them.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            supportActionBar?.hide()
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        setContentView(R.layout.activity_read_online)
        setupBackArrow()

        initBannerAd()
        showBannerAd()

        // Settings and clients are installed before the first load so its page events reach the
        // loader and the progress label.
        initWebView()
        loadPdf(pdfUrl)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.allowFileAccess = true
        webSettings.setAppCacheEnabled(true)
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.useWideViewPort = false
        webSettings.domStorageEnabled = true
        webSettings.userAgentString = "Mozilla/5.0 (Android; Tablet; rv:20.0) Gecko/20.0 Firefox/20.0"
        // Allows the user to use the builtin Android Zoom
        webSettings.builtInZoomControls = true

        // Hides the Android Zoom Controls
        webSettings.setDisplayZoomControls(false)
        // Every link is loaded in this same WebView and true is returned, so navigation stays
        // inside the activity instead of opening another app.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                view?.loadUrl(url)
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                tvProgress.visibility = View.VISIBLE
                showLoader()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                hideLoader()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Errors that arrive while the network is available skip this block and get only
                // the default handling below.
                if (!NetworkUtil.isNetworkAvailable()) {
                    errorCount++
                    if (errorCount <= 1) {
                        view?.loadUrl("about:blank")
                        if (!isFinishing) {
                            NetworkUtil.showNetworkError(mContext) {
                                finish()
                            }
                        }
                    }
                }
                super.onReceivedError(view, request, error)
            }
        }

        webView.webChromeClient = object : WebChromeClient() {

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Runs on every progress update and removes the first element with role toolbar
                // from the loaded page each time; the label then shows the reported percentage,
                // from 0 to 100.
                view?.loadUrl("javascript:(function() { document.querySelector('[role=\"toolbar\"]').remove();})()")
                tvProgress.text = "$newProgress %"
            }
        }
    }

    private fun loadPdf(url: String) {
        webView.loadUrl(url)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_reload, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        when (item?.itemId) {
            // Reload refetches the current page in the WebView; share passes only the book name,
            // so it relies on book having been set from the intent.
            R.id.action_reload -> webView.reload()
            R.id.action_share -> AppUtil.shareBook(mContext, book.name)
        }
        return super.onOptionsItemSelected(item)
    }


}
