/*
 * Room queries over the bookmarks table, which stores whole Book rows.
 */
package com.garvavia.nctbteachersguide.data.db.dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import com.garvavia.nctbteachersguide.data.model.Book

@Dao
interface BookmarkDao {
    @Query("SELECT * FROM bookmarks")
    fun  getBookmarks(): List<Book>

    /**
     * Yields 0 when no bookmark has this id, which DataRepository reads as not bookmarked.
     */
    @Query("SELECT COUNT(*) FROM bookmarks WHERE id = :id")
    fun getCount(id : String): Int

    /**
     * With REPLACE, inserting a bookmark that already exists overwrites it instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addBookmark(book: Book)

    @Delete
    fun removeBookmark(book: Book)
}
