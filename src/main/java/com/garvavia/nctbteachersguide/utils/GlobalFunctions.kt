/*
 * Shows a server error dialog when online, otherwise a network error; ignores a null context.
 */
package com.garvavia.nctbteachersguide.utils

import android.content.Context

fun checkError(context: Context?) {
    if (context != null) if (NetworkUtil.isNetworkAvailable())
        NetworkUtil.showServerError(context)
    else
        NetworkUtil.showNetworkError(context)
}
