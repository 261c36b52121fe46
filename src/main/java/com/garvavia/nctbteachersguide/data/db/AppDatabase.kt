/*
 * A Room database holding the bookmarks table for the Book entity, opened once per process through
 * a double-checked singleton.
 */
package com.garvavia.nctbteachersguide.data.db

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import com.garvavia.nctbteachersguide.app.App
import com.garvavia.nctbteachersguide.data.db.dao.BookmarkDao
import com.garvavia.nctbteachersguide.data.model.Book

@Database(entities = [Book::class], version = 1,exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun bookmarkDao(): BookmarkDao


    companion object {

        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(): AppDatabase =
                INSTANCE ?: synchronized(this) {
                    INSTANCE ?: buildDatabase().also { INSTANCE = it }
                }

        /**
         * Reads App.instance, so this must not run before App.onCreate has set it; the database
         * file is bookmark.db.
         */
        private fun buildDatabase() =
                Room.databaseBuilder(App.instance, AppDatabase::class.java, "bookmark.db")
                        .build()

    }
}
