/*
 * Holds the server base address and the relative endpoint paths that ApiInterface appends to it.
 */
package com.garvavia.nctbteachersguide.api

class HttpParams {

    companion object {
        const val BASE_URL = "https://api.teachers-guide.example/nctb-teachers-guide/"
        const val API_CLASS_LIST = "class/list.php"
        const val API_BOOK_LIST = "books/list.php"
    }
}
