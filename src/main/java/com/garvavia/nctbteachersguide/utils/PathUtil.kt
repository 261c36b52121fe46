/*
 * Builds book file paths under external storage, grouped as app name then class_name, and builds
 * Google Drive view and download URLs from a file id.
 */
package com.garvavia.nctbteachersguide.utils

import android.os.Environment
import com.garvavia.nctbteachersguide.R
import com.garvavia.nctbteachersguide.app.App
import com.garvavia.nctbteachersguide.data.model.Book
import java.io.File

class PathUtil {
    companion object {
        fun generateDir(book: Book) =
            (Environment.getExternalStorageDirectory().toString() + File.separator + App.instance.getString(R.string.app_name) + "/" + book.class_name).let {
                // Creates the folder and any missing parents on first use. The returned path ends
                // with a separator so a file name can be appended directly.
                File(it).apply {
                    if (!exists())
                        mkdirs()
                }.absolutePath + File.separator
            }

        /**
         * Only builds the path and creates nothing; for class_name Six and name Math the path ends
         * in app name/Six/Math.pdf.
         */
        fun getDir(book: Book) = Environment.getExternalStorageDirectory().toString() + File.separator + App.instance.getString(R.string.app_name) + "/${book.class_name}/${book.name}.pdf"

        fun getDir(directory: String) = Environment.getExternalStorageDirectory().toString() + File.separator + directory

        fun generateViewUrl(driveId: String) = "https://drive.google.com/file/d/$driveId/view"

        fun generateDownloadUrl(driveId: String) = "https://drive.google.com/uc?authuser=0&id=$driveId&export=download"
    }
}
