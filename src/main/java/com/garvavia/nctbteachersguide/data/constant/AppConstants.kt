/*
 * Shared string keys. KEY_CLASS_ID also names the form field sent with the book-list request, so
 * changing it changes what the server receives.
 */
package com.garvavia.nctbteachersguide.data.constant

class AppConstants {

    companion object {
        const val KEY_CLASS_NAME = "class_name"
        const val KEY_CLASS_ID = "class_id"
        const val KEY_CLASS_LIST = "class_list"

        const val BOOK_NAME = "book_name"
        const val BOOK_PATH = "book_path"

        const val BOOK_RESPONSE = "book_response"
        const val BOOK_BUNDLE = "book_bundle"
        const val BOOK_LIST = "bangla_book_list"
        const val KEY_LAYER_NAME = "layer_name"
    }
}
