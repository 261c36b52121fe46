/*
 * Callback DownloadHelper.showDialog calls when the download option is chosen.
 */
package com.garvavia.nctbteachersguide.listener

interface OnOptionSelectedListener {
    fun onDownloadClicked()
}
