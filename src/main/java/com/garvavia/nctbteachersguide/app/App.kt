/*
 * On startup the application initialises the download and ads libraries, then publishes itself as
 * a global instance that the database builder needs for its context. The companion also keeps two
 * process-wide click counters that can be incremented or reset to zero.
 */
package com.garvavia.nctbteachersguide.app

import android.app.Application
import com.garvavia.nctbteachersguide.R
import com.downloader.PRDownloader
import com.google.android.gms.ads.MobileAds

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        PRDownloader.initialize(applicationContext)
        MobileAds.initialize(this, getString(R.string.admob_app_id))
        instance = this
    }

    companion object {
        lateinit var instance: App
            private set
        var downloadClick = 0
        var normalClick = 0

        fun addDlCount() {
            downloadClick++
        }

        fun addClickCount() {
            normalClick++
        }

        fun resetDlCount() {
            downloadClick = 0

        }

        fun resetClickCount() {
            normalClick = 0
        }
    }
}
