/*
 * Callback asking the receiver to delete the item at position.
 */
package com.garvavia.nctbteachersguide.listener

interface OnDeleteListener{
    fun onDelete(position: Int)
}
