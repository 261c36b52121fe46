/*
 * Each test drives one user-facing path end to end through real activities against the local
 * server. The paths run from the main screen's class list through a class's books and the options
 * dialog to reading online, downloading and the PDF viewer, then bookmarks, the downloads screen
 * and the drawer. Lists fill asynchronously, so the tests wait on adapters, dialogs and started
 * Intents through AppTest's helpers before asserting.
 */
package com.garvavia.nctbteachersguide

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.support.design.widget.NavigationView
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.garvavia.nctbteachersguide.activity.BookListActivity
import com.garvavia.nctbteachersguide.activity.BookmarkActivity
import com.garvavia.nctbteachersguide.activity.DownloadsActivity
import com.garvavia.nctbteachersguide.activity.MainActivity
import com.garvavia.nctbteachersguide.activity.PdfViewerActivity
import com.garvavia.nctbteachersguide.activity.ReadOnlineActivity
import com.garvavia.nctbteachersguide.app.App
import com.garvavia.nctbteachersguide.data.DataRepository
import com.garvavia.nctbteachersguide.data.db.AppDatabase
import com.garvavia.nctbteachersguide.data.model.Book
import com.garvavia.nctbteachersguide.utils.PathUtil
import com.garvavia.nctbteachersguide.view.OptionView
import com.github.barteksc.pdfviewer.PDFView
import org.jetbrains.anko.doAsync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/** One test for each job of shared/jobs.md, in its order. */
class JobsTest : AppTest() {

    @Test
    fun mainScreenListsTheServersClasses() {
        // setup() runs the activity through create, start and resume. The class list is filled
        // from the server afterwards, so the test waits for the adapter rather than reading it at
        // once.
        val list = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .findViewById<RecyclerView>(R.id.rvClassList)
        waitFor { list.adapter!!.itemCount > 0 }
        assertEquals(listOf("ষষ্ঠ শ্রেণি", "সপ্তম শ্রেণি", "অষ্টম শ্রেণি"), texts(list, R.id.tvClassName))
    }

    @Test
    fun tappingAClassOpensItsBooks() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.rvClassList)
        waitFor { list.adapter!!.itemCount > 0 }
        // Row 1 is the second class. The Intent it starts only appears after that class's books
        // come back, hence the wait. The book screen is then built from exactly the extras the
        // main screen sent.
        rows(list)[1].performClick()
        var intent: Intent? = null
        waitFor { shadowOf(main).nextStartedActivity?.also { intent = it } != null }
        val books = Robolectric.buildActivity(BookListActivity::class.java, intent).setup().get()
        assertEquals("সপ্তম শ্রেণি", books.title)
        assertEquals(listOf("বিজ্ঞান"), texts(books.findViewById(R.id.rvBookList), R.id.tvBookName))
    }

    @Test
    fun aBookNotOnDiskOffersItsOptionsAndOneOnDiskOpens() {
        // Storage is granted first, so clicking a row goes on instead of asking for permission.
        grantStorage()
        val math = Book("102", "গণিত", "ষষ্ঠ শ্রেণি", "math-six")
        // Only math gets a file, at the path the app derives from the book, so the two rows take
        // different branches.
        samplePdf(File(PathUtil.generateDir(math), "গণিত.pdf"))
        val books = bookList(bangla, math)
        val rows = rows(books.findViewById(R.id.rvBookList))
        rows[0].performClick()
        // bangla has no file on disk, so its click shows the options dialog. Each OptionView's
        // label is read from its inner tvItemText.
        val options = latestDialog()
        assertEquals(app.getString(R.string.option_read_online), options.findViewById<OptionView>(R.id.optionReadOnline).findViewById<TextView>(R.id.tvItemText).text)
        assertEquals(app.getString(R.string.option_download), options.findViewById<OptionView>(R.id.optionDownload).findViewById<TextView>(R.id.tvItemText).text)
        options.dismiss()
        rows[1].performClick()
        // math is on disk, so its click skips the dialog and starts PdfViewerActivity with the
        // Book under book_bundle.
        val viewer = shadowOf(books).nextStartedActivity
        assertEquals(PdfViewerActivity::class.java.name, viewer.component!!.className)
        assertEquals("গণিত", viewer.getParcelableExtra<Book>("book_bundle")!!.name)
    }

    @Test
    fun readOnlineLoadsTheBooksDriveView() {
        val books = bookList(bangla)
        rows(books.findViewById(R.id.rvBookList))[0].performClick()
        latestDialog().findViewById<OptionView>(R.id.optionReadOnline).performClick()
        // The reader is built from the Intent the read-online option started. Its WebView should
        // load the Drive view URL built from drive_id bangla-six.
        val reader = Robolectric.buildActivity(ReadOnlineActivity::class.java, shadowOf(books).nextStartedActivity).setup().get()
        assertEquals("বাংলা", reader.title)
        assertEquals("https://drive.google.com/file/d/bangla-six/view",
            shadowOf(reader.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun downloadWritesTheBookAndOffersToOpenIt() {
        grantStorage()
        val books = bookList(bangla)
        val list = books.findViewById<RecyclerView>(R.id.rvBookList)
        rows(list)[0].performClick()
        latestDialog().findViewById<OptionView>(R.id.optionDownload).performClick()
        // The finished-download dialog is the one holding btnAction, so once it appears the file
        // is expected on disk.
        waitForDialogWith(R.id.btnAction)
        // The file name comes from the class and book names, not from drive_id. The path is
        // external storage, then the app name, then ষষ্ঠ শ্রেণি, then বাংলা.pdf.
        val file = File(Environment.getExternalStorageDirectory(), "${app.getString(R.string.app_name)}/ষষ্ঠ শ্রেণি/বাংলা.pdf")
        val served = File(System.getProperty("stub.server.dir"), "data/pdf/bangla-six.pdf")
        assertTrue(served.readBytes().contentEquals(file.readBytes()))
        assertEquals("বাংলা", text(latestDialog(), R.id.tvTitle))
        val icon = rows(list)[0].findViewById<ImageView>(R.id.ivBook)
        // After the download, the row's icon background is expected in the blue colour.
        assertEquals(app.getColor(R.color.blue), (icon.background as ColorDrawable).color)
        latestDialog().findViewById<View>(R.id.btnAction).performClick()
        // The dialog's action button opens the new file in the viewer.
        assertEquals(PdfViewerActivity::class.java.name, shadowOf(books).nextStartedActivity.component!!.className)
    }

    @Test
    fun downloadStartsAgainOnceWhenTheScreenIsRecreated() {
        grantStorage()
        val screen = bookListScreen(bangla)
        rows(screen.get().findViewById(R.id.rvBookList))[0].performClick()
        // The server is held still, so the download is running when the screen is recreated.
        StubServerProcess.signal("STOP")
        try {
            // The download is started while the server is held, then the activity is recreated
            // mid-transfer. CONT sits in finally so the server goes on even if a step throws, and
            // later tests don't meet a frozen server.
            latestDialog().findViewById<OptionView>(R.id.optionDownload).performClick()
            idle()
            screen.recreate()
        } finally {
            StubServerProcess.signal("CONT")
        }
        val file = File(Environment.getExternalStorageDirectory(), "${app.getString(R.string.app_name)}/ষষ্ঠ শ্রেণি/বাংলা.pdf")
        // The wait ends once the recreated activity no longer holds the fragment tagged
        // download_fragment.
        waitFor { screen.get().supportFragmentManager.findFragmentByTag("download_fragment") == null }
        Thread.sleep(500) // the first download, had it gone on, ends about now
        idle()
        val served = File(System.getProperty("stub.server.dir"), "data/pdf/bangla-six.pdf")
        // The bytes must match the served file exactly. A partial file, or two downloads writing
        // the same file, could make them differ.
        assertTrue(served.readBytes().contentEquals(file.readBytes()))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pdfViewerShowsTheBookAndKeepsItsPage() {
        // This screen is opened with the book_path and book_name extras, a plain file path, rather
        // than a Book.
        val pdf = samplePdf(File(app.filesDir, "গণিত.pdf"))
        val controller = Robolectric.buildActivity(PdfViewerActivity::class.java, Intent(app, PdfViewerActivity::class.java)
            .putExtra("book_path", pdf.path).putExtra("book_name", "গণিত")).setup()
        var view = controller.get().findViewById<PDFView>(R.id.pdfView)
        // The sample has four pages, and pageCount reaches 4 only once the document has loaded.
        waitFor { view.pageCount == 4 }
        // The page is drawn with its text: a few dark pixels on light ones, not a blank or black page.
        // Only the part left of the scroll handle, the view's one child, is read.
        waitFor {
            val shown = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(shown))
            val width = view.getChildAt(0).left
            val pixels = IntArray(width * view.height).also { shown.getPixels(it, 0, width, 0, 0, width, view.height) }
            // The check passes when there is at least one dark pixel (luminance < 0.1) and fewer
            // dark than light ones (> 0.9). For example, 500 dark against 40 000 light passes. A
            // blank page has 0 dark, and a black page has more dark than light, so both fail.
            pixels.count { Color.luminance(it) < 0.1f } in 1 until pixels.count { Color.luminance(it) > 0.9f }
        }
        assertEquals("গণিত", controller.get().title)
        view.jumpTo(2)
        waitFor { view.currentPage == 2 }
        // Recreation builds a new activity and a new PDFView, so the view is looked up again. Page
        // 2 must come back once the reloaded document has its 4 pages.
        controller.recreate()
        view = controller.get().findViewById(R.id.pdfView)
        waitFor { view.pageCount == 4 }
        assertEquals(2, view.currentPage)
        shadowOf(controller.get()).clickMenuItem(R.id.action_share)
        // Share starts a chooser. Its wrapped Intent, under EXTRA_INTENT, should carry the book
        // name as subject.
        val share = shadowOf(controller.get()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("গণিত", share.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun bookmarkToggleIsStoredAndListed() {
        val books = bookList(bangla).findViewById<RecyclerView>(R.id.rvBookList)
        // A busy database holds the write back until the row has been redrawn, as a slow disk would.
        val database = Executors.newSingleThreadExecutor()
        // The transaction is opened on its own single-thread executor because endTransaction must
        // later run on that same thread to release it.
        database.submit { AppDatabase.getInstance().beginTransaction() }.get()
        rows(books)[0].findViewById<ImageButton>(R.id.ibBookmark).performClick()
        rows(books) // the next frame redraws the row
        // The 300 ms give the row a chance to redraw while the write is still held.
        Thread.sleep(300)
        database.submit { AppDatabase.getInstance().endTransaction() }.get()
        // getCount is polled off the main thread through inBackground; a count of 1 means the row
        // was stored.
        waitFor { inBackground { DataRepository.getInstance()!!.getCount("101") } == 1 }
        Thread.sleep(300)
        // Once stored, the row must show the filled ic_bookmark icon, not the state drawn while
        // the write was held.
        assertTrue(shows(rows(books)[0].findViewById(R.id.ibBookmark), R.drawable.ic_bookmark))
        // The background thread is busy until the screen has been laid out, as on a slow device.
        val busy = CountDownLatch(1)
        doAsync { busy.await() }
        val bookmarks = Robolectric.buildActivity(BookmarkActivity::class.java).setup().get()
        val list = bookmarks.findViewById<RecyclerView>(R.id.rvBookList)
        // The latch is released only after setup, so the list has been laid out before any work
        // queued behind it can run. One row is then expected.
        busy.countDown()
        waitFor { list.childCount == 1 }
        assertEquals(listOf("বাংলা"), texts(list, R.id.tvBookName))
        // tvOrigin shows the book's class name.
        assertEquals(listOf("ষষ্ঠ শ্রেণি"), texts(list, R.id.tvOrigin))
        assertEquals(View.GONE, bookmarks.findViewById<View>(R.id.tvNoBookmarks).visibility)
    }

    @Test
    fun downloadsListsOpensAndDeletesBooks() {
        grantStorage()
        val file = samplePdf(File(PathUtil.generateDir(bangla) + "বাংলা.pdf"))
        val downloads = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
        val list = downloads.findViewById<RecyclerView>(R.id.rvDownloads)
        assertEquals(listOf("বাংলা"), texts(list, R.id.tvBookName))
        assertEquals(listOf("ষষ্ঠ শ্রেণি"), texts(list, R.id.tvOrigin))
        rows(list)[0].performClick()
        // Tapping a row starts the viewer with that file's path as book_path.
        assertEquals(file.path, shadowOf(downloads).nextStartedActivity.getStringExtra("book_path"))
        rows(list)[0].findViewById<View>(R.id.ibDelete).performClick()
        // Delete asks for confirmation first. The positive button removes the file, and the
        // emptied list shows tvNoDownloads.
        press(AlertDialog.BUTTON_POSITIVE)
        assertFalse(file.exists())
        assertEquals(View.VISIBLE, downloads.findViewById<View>(R.id.tvNoDownloads).visibility)
    }

    @Test
    fun drawerAppActionsAndAds() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        // open selects a drawer item directly and returns the activity Intent it started, or null.
        fun open(id: Int): Intent? {
            main.onNavigationItemSelected(menu.findItem(id))
            return shadowOf(main).nextStartedActivity
        }
        assertEquals(BookmarkActivity::class.java.name, open(R.id.nav_bookmark)!!.component!!.className)
        assertEquals(DownloadsActivity::class.java.name, open(R.id.nav_download)!!.component!!.className)
        // nav_more leads to a store search URL, nav_rate to a market: link for this package, and
        // nav_feedback to a chooser wrapping a text/email Intent.
        assertTrue(open(R.id.nav_more)!!.dataString!!.startsWith("https://play.google.com/store/search"))
        assertEquals("market://details?id=com.garvavia.nctbteachersguide", open(R.id.nav_rate)!!.dataString)
        assertEquals("text/email", open(R.id.nav_feedback)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        assertEquals(app.getString(R.string.app_name),
            open(R.id.nav_share)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_SUBJECT))
        open(R.id.nav_about)
        // nav_about starts no activity but shows a dialog titled About.
        assertEquals("About", text(latestDialog(), R.id.alertTitle))
        // The interstitial stand-in never loads, so the click count stops at its limit.
        repeat(4) { open(R.id.nav_bookmark) }
        // freshState zeroed the counter, so four clicks give exactly 4.
        assertEquals(4, App.normalClick)
        // The ad container's first child is expected to become GONE, which happens asynchronously,
        // hence the poll.
        waitFor { main.findViewById<FrameLayout>(R.id.adLayout).getChildAt(0).visibility == View.GONE }
        main.onBackPressed()
        // Back asks for confirmation, and the positive button finishes the activity.
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(main.isFinishing)
    }
}
