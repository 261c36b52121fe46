/*
 * Every Robolectric test class extends this base. Before each test it makes sure the server is
 * listening, primes Retrofit's platform check, and clears the two singletons and App's counters.
 * Tests then drive the main looper with waitFor and idle, lay out RecyclerViews to read their
 * bound rows, read dialogs, and switch connectivity and storage permission. They build the book
 * list screen from the same extras MainActivity sends.
 */
package com.garvavia.nctbteachersguide

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garvavia.nctbteachersguide.activity.BookListActivity
import com.garvavia.nctbteachersguide.app.App
import com.garvavia.nctbteachersguide.data.DataRepository
import com.garvavia.nctbteachersguide.data.db.AppDatabase
import com.garvavia.nctbteachersguide.data.model.Book
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.Executors

/** What the tests share: the server, a fresh database, waiting on the main looper, reading lists. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: App get() = RuntimeEnvironment.getApplication() as App
    /**
     * This sample book is shared by both test classes. Its id "101" is the key bookmark counts are
     * queried by, and its drive_id matches the served file bangla-six.pdf.
     */
    val bangla = Book("101", "বাংলা", "ষষ্ঠ শ্রেণি", "bangla-six")

    @Before
    fun freshState() {
        // The call returns at once when something already listens on port 443, so only the first
        // test, or one after a stop, waits for start-up.
        StubServerProcess.start()
        // Retrofit calls back on the main thread only where the VM says it is Android's.
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        // Class.forName initialises retrofit2.Platform now, while the property reads Dalvik, so
        // its one-time platform check picks Android. The real VM name is put back right after.
        Class.forName("retrofit2.Platform")
        System.setProperty("java.vm.name", vm)
        // Both are process-wide singletons, while each test has a new App and new files.
        for (owner in listOf(AppDatabase::class.java, DataRepository::class.java)) {
            // Each singleton's static INSTANCE field is set to null by reflection, so neither
            // carries an object built for the previous test's App into this one.
            owner.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        }
        // App keeps these counters statically, so they would otherwise carry over between tests;
        // drawerAppActionsAndAds expects exactly 4.
        App.resetClickCount()
        App.resetDlCount()
    }

    fun waitFor(condition: () -> Boolean) {
        // waitFor polls against a 20 s deadline. Each round runs the tasks posted to the main
        // looper, then sleeps 20 ms so background threads can progress. The check fails with
        // "timed out" once the deadline passes while the condition is still false.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Presses a button of the latest AlertDialog, whose click arrives through the main looper. */
    fun press(button: Int) {
        (latestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    /**
     * Constant states are compared, not drawables: two loads of the same resource are distinct
     * objects that normally share one ConstantState.
     */
    fun shows(view: ImageView, drawable: Int) = view.drawable.constantState == app.getDrawable(drawable)!!.constantState

    fun rows(list: RecyclerView): List<View> {
        idle()
        // The list is laid out at a fixed 1080×1920 so it creates and binds children. Only those
        // visible children are returned, not every adapter item.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun texts(list: RecyclerView, id: Int) = rows(list).map { it.findViewById<TextView>(id).text.toString() }

    fun text(dialog: Dialog, id: Int) = dialog.findViewById<TextView>(id).text.toString()

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    fun waitForDialogWith(view: Int) = waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(view) != null }

    fun goOffline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    fun grantStorage() = shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** Room refuses queries on the main thread, which the test runs on. */
    fun <T> inBackground(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    /**
     * The served sample math-six.pdf is copied to the given path, replacing any file there, and
     * the copy is returned.
     */
    fun samplePdf(to: File): File = File(System.getProperty("stub.server.dir"), "data/pdf/math-six.pdf")
        .copyTo(to, overwrite = true)

    /** The book list as MainActivity opens it. */
    fun bookListScreen(vararg books: Book) = Robolectric.buildActivity(
        BookListActivity::class.java, Intent(app, BookListActivity::class.java)
            .putExtra("class_name", books[0].class_name)
            .putParcelableArrayListExtra("bangla_book_list", arrayListOf(*books))
    ).setup()

    /**
     * This returns the created activity. bookListScreen reads books[0] for the class_name extra,
     * so at least one book must be passed or the index fails.
     */
    fun bookList(vararg books: Book) = bookListScreen(*books).get()
}
