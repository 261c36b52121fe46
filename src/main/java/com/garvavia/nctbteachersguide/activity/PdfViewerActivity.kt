/*
 * Opens a PDF file from local storage in a full-page viewer, titled with the book's name. The path
 * and name come from intent extras, either derived from a Book or passed directly. The current
 * page is tracked as the user scrolls and saved across recreation, so a rotation reopens the same
 * page. A share item in the menu shares the book by its name.
 */
package com.garvavia.nctbteachersguide.activity

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.Toast

import com.garvavia.nctbteachersguide.R
import com.garvavia.nctbteachersguide.data.model.Book
import com.garvavia.nctbteachersguide.utils.AppUtil
import com.garvavia.nctbteachersguide.utils.PathUtil
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle

import kotlinx.android.synthetic.main.activity_pdf_viewer.*

import java.io.File

class PdfViewerActivity : BaseActivity(), OnPageErrorListener {
    private lateinit var mContext: Context
    private lateinit var bookName: String
    private lateinit var bookPath: String
    private lateinit var book: Book
    /**
     * Updated on every page change, written to the saved state, and used as the start page when
     * the view loads.
     */
    private var currentPage = 0

    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.putInt("page", currentPage)
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            // Restored before initView runs, so defaultPage receives the saved page and not 0.
            currentPage = it.getInt("page")
        }
        initVariable()
        initView()
    }

    private fun initVariable() {
        mContext = this

        // The extras are read in order, so explicit book_path and book_name values override those
        // derived from book_bundle. At least one source for each is required, or the lateinit
        // reads in initView fail.
        intent.extras?.let {
            if (it.containsKey("book_bundle")) {
                book = it.getParcelable("book_bundle")
                bookPath = PathUtil.getDir(book)
                bookName = book.name
            }
            if (it.containsKey("book_path")) {
                bookPath = it.getString("book_path")
            }
            if (it.containsKey("book_name")) {
                bookName = it.getString("book_name")
            }
        }
    }

    private fun initView() {
        // Landscape hides the action bar and sets the fullscreen flag before setContentView, so
        // the PDF gets the whole screen.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            supportActionBar?.hide()
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        setContentView(R.layout.activity_pdf_viewer)
        title = bookName
        setupBackArrow()
        initBannerAd()
        showBannerAd()

        pdfView.fromFile(File(bookPath))
            .scrollHandle(DefaultScrollHandle(mContext))
            .defaultPage(currentPage)
            .onPageChange { page, pageCount ->
                currentPage = page
            }
            .onPageError(this)
            .load()
    }

    override fun onPageError(page: Int, t: Throwable?) {
        // The throwable's message may be null, in which case the toast shows no error text.
        Toast.makeText(mContext, t?.message, Toast.LENGTH_SHORT).show()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_share, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_share -> {
                AppUtil.shareBook(mContext, bookName)
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
