/*
 * Callback fired when a download finishes, passing no result data.
 */
package com.garvavia.nctbteachersguide.listener

interface DownloadListener {
    fun onDownloadComplete()
}
