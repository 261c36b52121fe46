/*
 * Lists the books passed in through the launching intent and lets the user open, download or
 * bookmark each one. Tapping a book checks whether its file exists at the path PathUtil gives. If
 * it does, the PDF opens; if not, a download dialog appears. Both actions need storage permission.
 * When it is missing, the request code records which action to resume in
 * onRequestPermissionsResult, which reuses the position saved at tap time. When onDownloadComplete
 * is called, the saved row is refreshed and a dialog offers to open the book.
 */
package com.garvavia.nctbteachersguide.activity

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.WindowManager
import com.garvavia.nctbteachersguide.R
import com.garvavia.nctbteachersguide.adapter.BookListAdapter
import com.garvavia.nctbteachersguide.data.DataRepository
import com.garvavia.nctbteachersguide.data.model.Book
import com.garvavia.nctbteachersguide.fragment.DownloadFragment
import com.garvavia.nctbteachersguide.helper.DownloadHelper
import com.garvavia.nctbteachersguide.listener.DownloadListener
import com.garvavia.nctbteachersguide.listener.OnBookmarkListener
import com.garvavia.nctbteachersguide.listener.OnItemClickListener
import com.garvavia.nctbteachersguide.listener.OnOptionSelectedListener
import com.garvavia.nctbteachersguide.utils.AppUtil
import com.garvavia.nctbteachersguide.utils.NetworkUtil
import com.garvavia.nctbteachersguide.utils.PathUtil
import kotlinx.android.synthetic.main.activity_book_list.*
import java.io.File

class BookListActivity : BaseActivity(), DownloadListener {

    private lateinit var selectedClassName: String
    private lateinit var mContext: Context
    private lateinit var mActivity: Activity
    private lateinit var adapter: BookListAdapter
    /**
     * This same instance is handed to the adapter in initVariable before any books are added, so
     * it is filled in place rather than replaced.
     */
    private var bookList: ArrayList<Book> = ArrayList()
    private val STORAGE_READ_PERMISSION_REQUEST_CODE = 11
    private val STORAGE_WRITE_PERMISSION_REQUEST_CODE = 12
    /**
     * -1 means no book has been tapped yet; only onDownloadComplete checks for it, while the
     * permission handler indexes bookList with it directly.
     */
    private var selectedItemPosition = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // initVariable must run first: initView reads adapter and selectedClassName. If the intent
        // has no "class_name" extra, the lateinit field stays unset and setting the title throws.
        initVariable()
        initView()
        initListener()
        initFullscreenAd()
    }

    private fun initVariable() {
        mContext = this
        mActivity = this
        adapter = BookListAdapter(bookList)

        val bundle = intent.extras
        if (bundle != null) {
            if (bundle.containsKey("bangla_book_list")) {
                bookList.addAll(bundle.getParcelableArrayList("bangla_book_list"))
            }
            if (bundle.containsKey("class_name")) {
                selectedClassName = bundle.getString("class_name")
            }
        }
    }

    private fun initView() {
        setContentView(R.layout.activity_book_list)
        title = selectedClassName
        setupBackArrow()
        initBannerAd()
        showBannerAd()

        rvBookList.setHasFixedSize(true)
        rvBookList.layoutManager = LinearLayoutManager(mContext)
        rvBookList.adapter = adapter
    }

    private fun initListener() {
        adapter.setItemClickListener(object : OnItemClickListener {
            override fun onClick(position: Int) {
                // Stored so the permission result and onDownloadComplete can find the tapped book
                // after the asynchronous step.
                selectedItemPosition = position
                val book = bookList[position]
                val fileName = PathUtil.getDir(book)
                val file = File(fileName)
                // An existing file at the book's path counts as already downloaded, so it is
                // opened instead of offering a download.
                if (file.exists()) {
                    if (AppUtil.isStoragePermissionGranted(mContext)) {
                        DownloadHelper.openPdf(mActivity, book)
                        // Counted only when the PDF actually opens, not when a permission request
                        // is shown instead.
                        countNormalClick()
                    } else {
                        AppUtil.askStoragePermission(mActivity, STORAGE_READ_PERMISSION_REQUEST_CODE)
                    }
                } else {
                    showOptions(position)
                    countNormalClick()
                }
            }
        }, object : OnBookmarkListener {
            override fun onToggleBookMark(position: Int) {
                val dataRepository = DataRepository.getInstance()
                // If getInstance returns null, the toggle is skipped, but the row is still
                // redrawn.
                dataRepository?.toggleBookmark(bookList[position])
                adapter.notifyItemChanged(position)
            }
        })
    }

    private fun showOptions(position: Int) {
        val book = bookList[position]
        DownloadHelper.showDialog(mContext, book, object : OnOptionSelectedListener {
            override fun onDownloadClicked() {
                if (AppUtil.isStoragePermissionGranted(mContext)) {
                    if (NetworkUtil.isNetworkAvailable()) {
                        launchDownloadFragment(book)
                    } else {
                        NetworkUtil.showNetworkError(mContext)
                    }
                } else {
                    // A separate code from the read case, so onRequestPermissionsResult resumes
                    // the download rather than opening a file.
                    AppUtil.askStoragePermission(mActivity, STORAGE_WRITE_PERMISSION_REQUEST_CODE)
                }
            }
        })
    }

    private fun launchDownloadFragment(book: Book) {
        val manager = supportFragmentManager
        DownloadFragment.newInstance(book).show(manager, "download_fragment")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == STORAGE_READ_PERMISSION_REQUEST_CODE) {
            // An empty grantResults array, for example a cancelled request, is handled like a
            // denial and shows the explanation dialog.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val book = bookList[selectedItemPosition]
                DownloadHelper.openPdf(mActivity, book)
            } else {
                DownloadHelper.showExplanationDialog(mActivity, STORAGE_READ_PERMISSION_REQUEST_CODE)
            }
        } else if (requestCode == STORAGE_WRITE_PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The network is checked again here because this grant path launches the download
                // directly, without going back through showOptions.
                if (NetworkUtil.isNetworkAvailable()) {
                    val book = bookList[selectedItemPosition]
                    launchDownloadFragment(book)
                } else {
                    NetworkUtil.showNetworkError(mContext)
                }
            } else {
                DownloadHelper.showExplanationDialog(mActivity, STORAGE_WRITE_PERMISSION_REQUEST_CODE)
            }
        }
    }

    override fun onDownloadComplete() {
        // Skips the refresh and dialog if no book was tapped in this activity.
        if (selectedItemPosition != -1) {
            adapter.notifyItemChanged(selectedItemPosition)
            val book = bookList[selectedItemPosition]
            DownloadHelper.showPdfOpeningDialog(mActivity, book)
            countDownloadClick()
        }
    }
}
