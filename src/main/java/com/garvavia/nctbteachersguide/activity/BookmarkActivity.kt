/*
 * Shows the bookmarked books in a list that is loaded from the shared repository off the main
 * thread. A tap opens the book's PDF when a file already exists at its path. Otherwise it offers a
 * download dialog. Both routes need storage permission; when it is missing, the tapped row is kept
 * in selectedItemPosition so that onRequestPermissionsResult can resume the same action after the
 * user answers. When onDownloadComplete is called, it redraws that row and offers to open the
 * file.
 */
package com.garvavia.nctbteachersguide.activity

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.support.v7.widget.LinearLayoutManager
import com.garvavia.nctbteachersguide.R
import com.garvavia.nctbteachersguide.adapter.BookmarkAdapter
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
import java.io.File
import kotlinx.android.synthetic.main.activity_bookmark.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class BookmarkActivity : BaseActivity(), DownloadListener {

    private lateinit var adapter: BookmarkAdapter
    private lateinit var mActivity: Activity
    private lateinit var mContext: Context

    var bookList = ArrayList<Book>()

    /**
     * The non-null assertion makes the activity throw on construction if getInstance returns null.
     */
    var mRepo = DataRepository.getInstance()!!

    /**
     * The two request codes tell onRequestPermissionsResult whether the request came from opening
     * an existing file or from starting a download, so a grant can resume the matching action.
     */
    private val STORAGE_READ_PERMISSION_REQUEST_CODE = 11
    private val STORAGE_WRITE_PERMISSION_REQUEST_CODE = 12
    /**
     * Holds the last tapped row, or -1 before any tap. The permission callback and
     * onDownloadComplete both index bookList with it.
     */
    private var selectedItemPosition = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The order matters here. initVariable creates the adapter before initView attaches it and
        // initListener sets its listeners, and initView sets the content view before getBookmarks
        // can touch tvNoBookmarks.
        initVariable()
        initView()
        initListener()
        initFullscreenAd()
        getBookmarks()
    }

    private fun initVariable() {
        mContext = this
        mActivity = this
        adapter = BookmarkAdapter(bookList)
    }

    private fun initView() {
        setContentView(R.layout.activity_bookmark)

        title = getString(R.string.title_bookmarks)

        setupBackArrow()

        rvBookList.setHasFixedSize(true)
        rvBookList.layoutManager = LinearLayoutManager(mContext)
        rvBookList.adapter = adapter
    }

    private fun initListener() {
        adapter.setItemClickListener(object : OnItemClickListener {
            override fun onClick(position: Int) {
                selectedItemPosition = position

                val book = bookList[position]
                val path = PathUtil.getDir(book)
                val file = File(path)

                // An existing file at PathUtil's path takes the open route, and every other case
                // shows the download options.
                if (file.exists()) {
                    if (AppUtil.isStoragePermissionGranted(mContext)) {
                        DownloadHelper.openPdf(mActivity, book)
                        // countNormalClick runs after opening a file or showing the options, but
                        // not when permission has to be asked first.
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
                // Only the repository's stored state changes. bookList keeps the book, so an
                // un-bookmarked entry stays on screen and only its row is redrawn.
                DataRepository.getInstance()?.toggleBookmark(bookList[position])
                adapter.notifyItemChanged(position)
            }
        }
        )
    }

    private fun getBookmarks() {
        // Bookmarks are read off the main thread. The adapter's list is filled, and the adapter
        // told, only from uiThread, where the empty-list message can be shown too.
        doAsync {
            val bookmarks = mRepo.getBookmarks()
            uiThread {
                // addAll appends to the list, so running this load a second time would duplicate
                // every entry. onCreate calls it once.
                bookList.addAll(bookmarks)
                adapter.notifyDataSetChanged()
                if (bookList.isEmpty()) {
                    tvNoBookmarks.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun showOptions(position: Int) {
        val book = bookList[position]

        DownloadHelper.showDialog(mContext, book, object : OnOptionSelectedListener {
            override fun onDownloadClicked() {

                // Permission is checked before the network. After a grant,
                // onRequestPermissionsResult repeats the network check before launching the
                // download.
                if (AppUtil.isStoragePermissionGranted(mContext)) {
                    if (NetworkUtil.isNetworkAvailable()) {
                        launchDownloadFragment(book)
                    } else {
                        NetworkUtil.showNetworkError(mContext)
                    }
                } else {
                    AppUtil.askStoragePermission(mActivity, STORAGE_WRITE_PERMISSION_REQUEST_CODE)
                }


            }
        })

    }

    private fun launchDownloadFragment(book: Book) {
        DownloadFragment.newInstance(book).show(supportFragmentManager, "download_fragment")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == STORAGE_READ_PERMISSION_REQUEST_CODE) {
            // An empty grantResults, as happens when the request is cancelled, counts as a denial
            // and leads to the explanation dialog.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Opens the PDF straight away for the saved row, without checking again that the
                // file exists.
                DownloadHelper.openPdf(mActivity, bookList[selectedItemPosition])
            } else {
                DownloadHelper.showExplanationDialog(mActivity, STORAGE_READ_PERMISSION_REQUEST_CODE)
            }
        } else if (requestCode == STORAGE_WRITE_PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (NetworkUtil.isNetworkAvailable()) {
                    launchDownloadFragment(bookList[selectedItemPosition])
                } else {
                    NetworkUtil.showNetworkError(mContext)
                }
            } else {
                DownloadHelper.showExplanationDialog(mActivity, STORAGE_WRITE_PERMISSION_REQUEST_CODE)
            }
        }
    }

    override fun onDownloadComplete() {
        // A value of -1 means no row has been tapped, so there is no row to redraw and no file to
        // offer.
        if (selectedItemPosition != -1) {
            adapter.notifyItemChanged(selectedItemPosition)
            DownloadHelper.showPdfOpeningDialog(mActivity, bookList[selectedItemPosition])
        }
    }
}
