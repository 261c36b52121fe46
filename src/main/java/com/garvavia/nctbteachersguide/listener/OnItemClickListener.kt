/*
 * Callback reporting a click on the item at the position.
 */
package com.garvavia.nctbteachersguide.listener

interface OnItemClickListener {
    fun onClick(position:Int)
}
