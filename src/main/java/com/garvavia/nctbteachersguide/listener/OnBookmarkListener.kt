/*
 * Callback asking the receiver to toggle the bookmark at position.
 */
package com.garvavia.nctbteachersguide.listener

interface OnBookmarkListener {
    fun onToggleBookMark(position:Int)
}
