/*
 * Supplies shared behaviour for the app's drawer screens: a base activity that wires the
 * navigation drawer, up arrow and loading view, shows banner and interstitial ads, and fetches
 * book lists from the API. onCreate loads the first interstitial, and a close listener reloads it
 * so one is ready for the next show. Clicks are tallied in counters kept on App, and the
 * interstitial appears only once a threshold is reached and an ad has loaded. Subclasses must call
 * initBannerAd before showBannerAd and initBookResponseListener before getBookList, since both
 * rely on lateinit fields.
 */
package com.garvavia.nctbteachersguide.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.garvavia.nctbteachersguide.R
import com.garvavia.nctbteachersguide.api.ApiInterface
import com.garvavia.nctbteachersguide.app.App
import com.garvavia.nctbteachersguide.listener.OnBookResponseListener
import com.garvavia.nctbteachersguide.data.model.Book
import com.garvavia.nctbteachersguide.utils.AppUtil
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class BaseActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set by initBookResponseListener and read in getBookList's callbacks; if a result arrives
     * before it is set, Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var onBookResponseListener: OnBookResponseListener

    private lateinit var mAdView: AdView
    private lateinit var mInterstitialAd: InterstitialAd
    private lateinit var mContext: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initVariable()
    }

    private fun initVariable() {
        mContext = this
        initFullscreenAd()
    }

    /**
     * Needs a layout with drawer_layout, toolbar and nav_view, so call it after setContentView;
     * syncState makes the toolbar icon match the drawer's current open or closed state.
     */
    protected fun initDrawer() {
        val toggle = ActionBarDrawerToggle(
                this, findViewById<DrawerLayout>(R.id.drawer_layout), findViewById<Toolbar>(R.id.toolbar),
                R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
    }

    protected fun setupBackArrow() {
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
        }
    }

    protected fun initBannerAd() {
        mAdView = AdView(this).apply {
            adSize = AdSize.SMART_BANNER
            adUnitId = getString(R.string.banner_ad_unit_id)
        }

        findViewById<FrameLayout>(R.id.adLayout).addView(mAdView)

        // On a failed load the banner is set to GONE so adLayout takes no space.
        mAdView.adListener = (object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                mAdView.visibility = View.GONE
            }
        })
    }

    protected fun showBannerAd() {
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
    }

    protected fun initFullscreenAd() {
        mInterstitialAd = InterstitialAd(mContext).apply {
            adUnitId = getString(R.string.interstitial_ad_unit_id)
            loadAd(AdRequest.Builder().build())
        }

        // Preload the next interstitial once the current one is dismissed
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        }
    }

    /**
     * With normalClick at 4 or more, the ad shows and the counter resets; if no ad has loaded yet,
     * nothing changes, so the next click tries again. Below 4 the counter only increments, so
     * starting from 0 the fifth click is the first that can show an ad.
     */
    protected fun countNormalClick() {
        if (App.normalClick >= 4) {
            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
                App.resetClickCount()
            }
        } else
            App.addClickCount()
    }

    /**
     * Same scheme with a threshold of 2: from 0, the third download click is the first that can
     * show the ad, and only the download counter is reset.
     */
    protected fun countDownloadClick() {
        if (App.downloadClick >= 2) {
            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
                App.resetDlCount()
            }
        } else
            App.addDlCount()
    }

    protected fun initBookResponseListener(listener: OnBookResponseListener) {
        onBookResponseListener = listener
    }

    protected fun showLoader() {
        // The ?. makes this do nothing in layouts that have no loadingView.
        findViewById<LinearLayout>(R.id.loadingView)?.visibility = View.VISIBLE
    }

    protected fun hideLoader() {
        findViewById<LinearLayout>(R.id.loadingView)?.visibility = View.GONE
    }

    override fun onSupportNavigateUp(): Boolean {
        // onBackPressed leaves the screen before the default up handling runs.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_bookmark -> {
                startActivity(Intent(mContext, BookmarkActivity::class.java))
                countNormalClick()
            }
            R.id.nav_download -> {
                startActivity(Intent(mContext, DownloadsActivity::class.java))
                countNormalClick()
            }
            R.id.nav_more -> AppUtil.viewMoreApps(mContext)
            R.id.nav_rate -> AppUtil.rateApp(mContext)
            R.id.nav_feedback -> AppUtil.sendFeedback(mContext)
            R.id.nav_share -> AppUtil.shareApp(mContext)
            R.id.nav_about -> AppUtil.aboutApp(mContext)
        }
        // Runs for every item, including ids not matched above, and returning true marks the
        // selection as handled.
        findViewById<DrawerLayout>(R.id.drawer_layout)?.closeDrawer(Gravity.START)
        return true
    }

    /**
     * Retrofit runs these callbacks asynchronously. The loader is hidden here only on failure or
     * an error status, so a successful result leaves it visible.
     */
    protected fun getBookList(classId: String) {
        ApiInterface.instance.getBooks(classId).enqueue(object : Callback<List<Book>> {
            override fun onFailure(call: Call<List<Book>>?, t: Throwable?) {
                hideLoader()
                onBookResponseListener.onFailure()
            }

            override fun onResponse(call: Call<List<Book>>?, response: Response<List<Book>>?) {
                // A null response, or a successful one with a null body, reaches neither listener
                // method.
                response?.let { res ->
                    if (res.isSuccessful) {
                        res.body()?.let {
                            onBookResponseListener.onResponse(it)
                        }
                    } else {
                        hideLoader()
                        onBookResponseListener.onFailure()
                    }
                }
            }

        })
    }
}
