/*
 * Binds a list of Book items into rows that show the name, a cover icon tinted by whether the
 * book's folder exists on disk, and a bookmark icon. The bookmark state comes from a repository
 * count fetched on a background thread and applied back on the UI thread. Row taps and bookmark
 * taps are passed on by adapter position. The listeners for them are lateinit, so
 * setItemClickListener must supply them before the first tap.
 */
package com.garvavia.nctbteachersguide.adapter

import android.content.res.ColorStateList
import android.support.v4.content.ContextCompat
import android.support.v4.widget.ImageViewCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.garvavia.nctbteachersguide.R
import com.garvavia.nctbteachersguide.app.App
import com.garvavia.nctbteachersguide.data.DataRepository
import com.garvavia.nctbteachersguide.data.model.Book
import com.garvavia.nctbteachersguide.listener.OnBookmarkListener
import com.garvavia.nctbteachersguide.listener.OnItemClickListener
import com.garvavia.nctbteachersguide.utils.PathUtil
import java.io.File
import kotlinx.android.synthetic.main.item_book.view.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class BookListAdapter(private val bookList: ArrayList<Book>) : RecyclerView.Adapter<BookListAdapter.ViewHolder>() {

    private lateinit var clickListener: OnItemClickListener
    private lateinit var bookmarkListener: OnBookmarkListener
    private lateinit var mRepo: DataRepository

    init {
        // The repository singleton is fetched once per adapter; if getInstance returns null,
        // construction throws here.
        mRepo = DataRepository.getInstance()!!
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val book = bookList[position]
        holder.itemView.tvBookName.text = book.name
        val dir = PathUtil.getDir(book)
        // A folder that exists gives a blue background with a white tint. Otherwise the background
        // is cleared and the tint set to the primary color, so a recycled row never keeps the
        // other state.
        if (File(dir).exists()) {

            holder.itemView.ivBook.setBackgroundColor(ContextCompat.getColor(App.instance, R.color.blue))
            ImageViewCompat.setImageTintList(holder.itemView.ivBook, ColorStateList.valueOf(ContextCompat.getColor(App.instance, R.color.white)))
        }
        else
        {
            holder.itemView.ivBook.setBackgroundResource(android.R.color.transparent)
            ImageViewCompat.setImageTintList(holder.itemView.ivBook, ColorStateList.valueOf(ContextCompat.getColor(App.instance, R.color.colorPrimary)))
        }

        // The count query runs off the main thread. A count of 0 shows the outline icon, and any
        // other value shows the filled one.
        doAsync {
            val count = mRepo.getCount(book.id)
            uiThread {
                // A holder bound to another row meanwhile gets its icon from that row's own query.
                if (holder.adapterPosition != position) return@uiThread
                if (count == 0) holder.itemView.ibBookmark.setImageResource(R.drawable.ic_bookmark_border)
                else {
                    holder.itemView.ibBookmark.setImageResource(R.drawable.ic_bookmark)

                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_book, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return bookList.size
    }

    fun setItemClickListener(clickListener: OnItemClickListener, bookmarkListener: OnBookmarkListener) {
        this.clickListener = clickListener
        this.bookmarkListener = bookmarkListener
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            // adapterPosition is read at click time, so the listener gets the row's current index
            // even after items shift.
            itemView.setOnClickListener {
                clickListener.onClick(adapterPosition)
            }

            // The filled icon is set right after the listener call, without waiting for the row to
            // be bound again.
            itemView.ibBookmark.setOnClickListener {
                bookmarkListener.onToggleBookMark(adapterPosition)
                (it as ImageButton).setImageResource(R.drawable.ic_bookmark)
            }
        }
    }


}
