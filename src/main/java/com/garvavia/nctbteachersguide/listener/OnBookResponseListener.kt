/*
 * Callback for a book request: a book list, or bare failure.
 */
package com.garvavia.nctbteachersguide.listener

import com.garvavia.nctbteachersguide.data.model.Book

interface OnBookResponseListener {
    fun onResponse(data:List<Book>)
    fun onFailure()
}
