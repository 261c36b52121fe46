/*
 * These tests cover the error paths and edge rules beneath the main flows. The main screen shows
 * different error states when offline and when the server is down, and failed downloads leave no
 * folder. Refused storage permission is explained, then asked again or the screen closes. The
 * downloads scan has depth and extension rules, parcels round-trip, bookmarks toggle back to
 * empty, the read-online error path closes its screen, and the viewer hides its action bar in
 * landscape.
 */
package com.garvavia.nctbteachersguide

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.Parcel
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.garvavia.nctbteachersguide.activity.BookmarkActivity
import com.garvavia.nctbteachersguide.activity.DownloadsActivity
import com.garvavia.nctbteachersguide.activity.MainActivity
import com.garvavia.nctbteachersguide.activity.PdfViewerActivity
import com.garvavia.nctbteachersguide.activity.ReadOnlineActivity
import com.garvavia.nctbteachersguide.data.DataRepository
import com.garvavia.nctbteachersguide.data.model.Book
import com.garvavia.nctbteachersguide.data.model.Class
import com.garvavia.nctbteachersguide.utils.PathUtil
import com.garvavia.nctbteachersguide.view.OptionView
import com.github.barteksc.pdfviewer.PDFView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest : AppTest() {
    /**
     * The server answers this book's download with an error, which exercises the server-failure
     * branch without stopping the server.
     */
    private val english = Book("301", "ইংরেজি", "অষ্টম শ্রেণি", "english-eight")

    private fun withServerStopped(block: () -> Unit) {
        // stop() only ends a server this JVM started. start() in finally brings it back even when
        // block throws, so later tests find it listening.
        StubServerProcess.stop()
        try {
            block()
        } finally {
            StubServerProcess.start()
        }
    }

    private fun assertErrorView(main: MainActivity, icon: Int, message: Int) {
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.lytNoInternet).visibility)
        // The icon and message together tell a network problem from a server problem.
        assertTrue(shows(main.findViewById(R.id.ivNoNet), icon))
        assertEquals(app.getString(message), main.findViewById<TextView>(R.id.tvMessage).text.toString())
    }

    @Test
    fun mainScreenOfflineShowsTheNetworkViewAfterALoaderAndReloadRetries() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The current network info is kept so it can be restored for the retry.
        val online = connectivity.activeNetworkInfo
        goOffline()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.loadingView).visibility)
        // Offline, the loader shows first. Idling the main looper 1.5 s runs the tasks posted that
        // far ahead, which swap the loader for the network error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(View.GONE, main.findViewById<View>(R.id.loadingView).visibility)
        assertErrorView(main, R.drawable.ic_network_check, R.string.network_error_message)
        shadowOf(connectivity).setActiveNetworkInfo(online)
        // After the network is restored, Reload retries the fetch. Three classes and a hidden
        // error layout show it recovered.
        main.findViewById<View>(R.id.btnReload).performClick()
        val list = main.findViewById<RecyclerView>(R.id.rvClassList)
        waitFor { list.adapter!!.itemCount == 3 }
        assertEquals(View.GONE, main.findViewById<View>(R.id.lytNoInternet).visibility)
    }

    @Test
    fun serverFailuresWhileOnlineShowTheServerErrorAndOfflineTheNetworkError() {
        lateinit var main: MainActivity
        withServerStopped {
            main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            waitFor { main.findViewById<View>(R.id.lytNoInternet).visibility == View.VISIBLE }
            // Online with no server, the fetch fails and the view takes the server icon and
            // message instead of the network ones.
            assertErrorView(main, R.drawable.ic_error_outline, R.string.server_error_message)
        }
        main.findViewById<View>(R.id.btnReload).performClick()
        val list = main.findViewById<RecyclerView>(R.id.rvClassList)
        waitFor { list.adapter!!.itemCount == 3 }
        withServerStopped {
            // Clicking a class fetches its books. With the server gone, the error dialog hides its
            // title and shows only the server message.
            rows(list)[0].performClick()
            waitForDialogWith(R.id.tvErrorMessage)
            assertEquals(View.GONE, latestDialog().findViewById<View>(R.id.tvErrorTitle).visibility)
            assertEquals(app.getString(R.string.server_error_message), text(latestDialog(), R.id.tvErrorMessage))
        }
        latestDialog().dismiss()
        goOffline()
        rows(list)[0].performClick()
        // Offline, the click shows the network-error title at once, with no wait, and starts no
        // activity.
        assertEquals(app.getString(R.string.network_error_title), text(latestDialog(), R.id.tvErrorTitle))
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }

    @Test
    fun failedDownloadsShowTheServerOrTheNetworkDialog() {
        grantStorage()
        val books = bookList(english, bangla)
        val rows = rows(books.findViewById(R.id.rvBookList))
        rows[0].performClick()
        latestDialog().findViewById<OptionView>(R.id.optionDownload).performClick()
        // english fails at the server, and the dialog's standard message reads "Server Error". The
        // book's folder must not exist afterwards.
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == "Server Error" }
        assertFalse(File(PathUtil.getDir(english)).exists())
        withServerStopped {
            rows[1].performClick()
            latestDialog().findViewById<OptionView>(R.id.optionDownload).performClick()
            waitForDialogWith(R.id.tvErrorTitle)
            // With no server listening, a download gets the network-error title, whereas the class
            // list above got the server message.
            assertEquals(app.getString(R.string.network_error_title), text(latestDialog(), R.id.tvErrorTitle))
            assertFalse(File(PathUtil.getDir(bangla)).exists())
        }
    }

    /** Refuses the last permission request and returns the explanation dialog's message. */
    private fun refuse(activity: AppCompatActivity, requestCode: Int): String {
        val request = shadowOf(activity).lastRequestedPermission
        // The request code is checked first, so the refusal answers the request the step was meant
        // to raise.
        assertEquals(requestCode, request.requestCode)
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        return text(latestDialog(), android.R.id.message)
    }

    @Test
    fun refusedStoragePermissionIsExplainedAndAskedAgain() {
        samplePdf(File(PathUtil.generateDir(bangla), "বাংলা.pdf"))
        val books = bookList(bangla, english)
        val rows = rows(books.findViewById(R.id.rvBookList))
        rows[0].performClick()
        // Opening a book on disk asks with code 11. Refusing shows an explanation whose positive
        // button asks again with the same code.
        val readMessage = refuse(books, 11)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(11, shadowOf(books).lastRequestedPermission.requestCode)
        rows[1].performClick()
        latestDialog().findViewById<OptionView>(R.id.optionDownload).performClick()
        // A download asks with code 12, and its refusal text must differ from the one for reading.
        assertNotEquals(readMessage, refuse(books, 12))

        val downloads = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
        // DownloadsActivity asks with code 11 on start. The negative button of its explanation
        // finishes the screen.
        refuse(downloads, 11)
        press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(downloads.isFinishing)
    }

    @Test
    fun downloadsScanListsPdfsOneFolderDeepAndOtherwiseSaysEmpty() {
        grantStorage()
        val appFolder = File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name))
        File(appFolder, "ষষ্ঠ শ্রেণি/sub").mkdirs()
        listOf("top.pdf", "ষষ্ঠ শ্রেণি/Ch1.PDF", "ষষ্ঠ শ্রেণি/notes.txt", "ষষ্ঠ শ্রেণি/sub/deep.pdf")
            .forEach { File(appFolder, it).writeText("%PDF") }
        fun open() = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
        var downloads = open()
        // Only PDFs directly inside a class folder are listed, with the extension matched
        // regardless of case. top.pdf sits in the app folder itself, notes.txt is no PDF, and
        // deep.pdf is one level too deep, which leaves Ch1.PDF.
        assertEquals(listOf("Ch1.PDF"), texts(downloads.findViewById(R.id.rvDownloads), R.id.tvBookName))
        assertEquals(View.GONE, downloads.findViewById<View>(R.id.tvNoDownloads).visibility)

        File(appFolder, "ষষ্ঠ শ্রেণি/Ch1.PDF").delete()
        downloads = open()
        // With that file gone, a fresh screen lists nothing and shows tvNoDownloads.
        assertEquals(0, downloads.findViewById<RecyclerView>(R.id.rvDownloads).adapter!!.itemCount)
        assertEquals(View.VISIBLE, downloads.findViewById<View>(R.id.tvNoDownloads).visibility)
    }

    @Test
    fun bookAndClassSurviveTheirParcels() {
        val parcel = Parcel.obtain()
        parcel.writeParcelable(bangla, 0)
        parcel.writeParcelable(Class("1", "ষষ্ঠ শ্রেণি", "0"), 0)
        // Both objects share one parcel and are read back in write order after rewinding to 0.
        // Class is compared with equals, while Book, which declares no equals, is compared field
        // by field.
        parcel.setDataPosition(0)
        val book = parcel.readParcelable<Book>(Book::class.java.classLoader)!!
        assertEquals(listOf("101", "বাংলা", "ষষ্ঠ শ্রেণি", "bangla-six"), listOf(book.id, book.name, book.class_name, book.drive_id))
        assertEquals(Class("1", "ষষ্ঠ শ্রেণি", "0"), parcel.readParcelable<Class>(Class::class.java.classLoader))
    }

    @Test
    fun bookmarkToggleAddsThenRemovesAndTheEmptyListSaysSo() {
        val repository = DataRepository.getInstance()!!
        repository.toggleBookmark(bangla)
        // The count is polled because the write lands later. Adding then removing leaves 0 rows.
        waitFor { inBackground { repository.getCount("101") } == 1 }
        repository.toggleBookmark(bangla)
        waitFor { inBackground { repository.getCount("101") } == 0 }
        val bookmarks = Robolectric.buildActivity(BookmarkActivity::class.java).setup().get()
        waitFor { bookmarks.findViewById<View>(R.id.tvNoBookmarks).visibility == View.VISIBLE }
        val row = rows(bookList(bangla).findViewById(R.id.rvBookList))[0]
        // With no row stored, a new book list shows the empty ic_bookmark_border icon.
        waitFor { shows(row.findViewById<ImageView>(R.id.ibBookmark), R.drawable.ic_bookmark_border) }
    }

    @Test
    fun readOnlineOfflineErrorClosesTheScreen() {
        val reader = Robolectric.buildActivity(ReadOnlineActivity::class.java,
            Intent(app, ReadOnlineActivity::class.java).putExtra("book_bundle", bangla)).setup().get()
        val web = reader.findViewById<WebView>(R.id.webView)
        goOffline()
        // onReceivedError is invoked by hand with a hand-built request and a null error. With the
        // network off, the handler is expected to show the network-error dialog, whose button
        // closes the reader.
        shadowOf(web).webViewClient.onReceivedError(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(PathUtil.generateViewUrl("bangla-six"))
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, null)
        assertEquals(app.getString(R.string.network_error_title), text(latestDialog(), R.id.tvErrorTitle))
        latestDialog().findViewById<View>(R.id.btnAction).performClick()
        idle()
        assertTrue(reader.isFinishing)
    }

    @Test
    fun pdfViewerOpensABookAndHidesTheActionBarInLandscape() {
        samplePdf(File(PathUtil.generateDir(bangla), "বাংলা.pdf"))
        // +land switches the configuration to landscape before the activity is built.
        RuntimeEnvironment.setQualifiers("+land")
        // Opening through book_bundle finds the file at generateDir(bangla)/বাংলা.pdf, where
        // samplePdf put it.
        val viewer = Robolectric.buildActivity(PdfViewerActivity::class.java,
            Intent(app, PdfViewerActivity::class.java).putExtra("book_bundle", bangla)).setup().get()
        val view = viewer.findViewById<PDFView>(R.id.pdfView)
        waitFor { view.pageCount == 4 }
        assertEquals("বাংলা", viewer.title)
        assertFalse(viewer.supportActionBar!!.isShowing)
    }
}
