/*
 * Wraps the bookmark DAO behind a lazily created singleton so callers can check, list and toggle
 * bookmarked books.
 */
package com.garvavia.nctbteachersguide.data

import com.garvavia.nctbteachersguide.data.db.AppDatabase
import com.garvavia.nctbteachersguide.data.model.Book
import org.jetbrains.anko.doAsync

class DataRepository(private val mDatabase: AppDatabase) {

    /**
     * Returns how many bookmark rows have this id, so 0 means not bookmarked; the query runs on
     * the calling thread.
     */
    fun getCount(id: String): Int {
        return mDatabase.bookmarkDao().getCount(id)
    }

    fun toggleBookmark(book: Book) {
        // The count check and the insert or delete run together on a background thread, so the
        // method returns before the change is written.
        doAsync {
            if (mDatabase.bookmarkDao().getCount(book.id) == 0) {
                mDatabase.bookmarkDao().addBookmark(book)
            } else {
                mDatabase.bookmarkDao().removeBookmark(book)
            }
        }
    }

    fun getBookmarks(): List<Book> {
        return mDatabase.bookmarkDao().getBookmarks()
    }

    companion object {

        private var INSTANCE: DataRepository? = null

        fun getInstance(): DataRepository? {
            if (INSTANCE == null) {
                synchronized(DataRepository::class) {
                    if (INSTANCE == null) {
                        INSTANCE = DataRepository(AppDatabase.getInstance())
                    }
                }
            }
            return INSTANCE
        }
    }
}
