/*
 * Shows a list of Book rows with each book's name and class_name. It styles the row icon by
 * whether the directory PathUtil.getDir gives for the book exists on disk. It fills the bookmark
 * icon from a count read from the DataRepository singleton on a background thread. Taps are
 * reported as adapter positions to the two listeners, which setItemClickListener must store before
 * any tap because both fields are lateinit.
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
import android.widget.ImageView
import android.widget.TextView

import com.garvavia.nctbteachersguide.R
import com.garvavia.nctbteachersguide.app.App
import com.garvavia.nctbteachersguide.data.DataRepository
import com.garvavia.nctbteachersguide.data.model.Book
import com.garvavia.nctbteachersguide.listener.OnBookmarkListener
import com.garvavia.nctbteachersguide.listener.OnItemClickListener
import com.garvavia.nctbteachersguide.utils.PathUtil

import java.io.File

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class BookmarkAdapter (private val bookList: ArrayList<Book>) : RecyclerView.Adapter<BookmarkAdapter.ViewHolder>() {

    /**
     * Taken once per adapter; the !! makes construction throw if getInstance returns null.
     */
    private var mRepo: DataRepository = DataRepository.getInstance()!!
    private lateinit var clickListener: OnItemClickListener
    private lateinit var bookmarkListener: OnBookmarkListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bookmark, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return bookList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val book = bookList[position]

        holder.itemView.findViewById<TextView>(R.id.tvBookName).text = book.name
        holder.itemView.findViewById<TextView>(R.id.tvOrigin).text = book.class_name

        // Highlight books that are already downloaded
        if (File(PathUtil.getDir(book)).exists()) {
            // Both branches set the background and the tint, so a recycled holder never keeps the
            // previous row's styling.
            holder.itemView.findViewById<ImageView>(R.id.ivBook).setBackgroundColor(ContextCompat.getColor(App.instance, R.color.blue))
            ImageViewCompat.setImageTintList(holder.itemView.findViewById(R.id.ivBook), ColorStateList.valueOf(ContextCompat.getColor(App.instance, R.color.white)))
        } else {
            holder.itemView.findViewById<ImageView>(R.id.ivBook).setBackgroundResource(android.R.color.transparent)
            ImageViewCompat.setImageTintList(holder.itemView.findViewById(R.id.ivBook), ColorStateList.valueOf(ContextCompat.getColor(App.instance, R.color.colorPrimary)))
        }

        // The count query runs off the main thread, and only the icon update is posted back to it;
        // until then the holder shows whatever bookmark icon it last had.
        doAsync {
            val count = mRepo.getCount(book.id)
            uiThread {
                // A holder bound to another row meanwhile gets its icon from that row's own query.
                if (holder.adapterPosition != position) return@uiThread
                // A count of 0 shows the empty icon for this book id; any other value, such as 1
                // or 3, shows the filled icon.
                if (count == 0) {
                    holder.itemView.findViewById<ImageButton>(R.id.ibBookmark).setImageResource(R.drawable.ic_bookmark_border)
                } else {
                    holder.itemView.findViewById<ImageButton>(R.id.ibBookmark).setImageResource(R.drawable.ic_bookmark)
                }
            }
        }
    }

    fun setItemClickListener(clickListener: OnItemClickListener, bookmarkListener: OnBookmarkListener) {
        this.clickListener = clickListener
        this.bookmarkListener = bookmarkListener
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Listeners are attached once per holder and read adapterPosition at tap time, so they
         * report the row the holder shows now rather than the one it was created for.
         */
        init {
            itemView.setOnClickListener {
                clickListener.onClick(adapterPosition)
            }
            itemView.findViewById<ImageButton>(R.id.ibBookmark).setOnClickListener {
                // The filled icon is set as soon as the button is tapped; the count is read again
                // only on the next bind.
                bookmarkListener.onToggleBookMark(adapterPosition)
                (it as ImageButton).setImageResource(R.drawable.ic_bookmark)
            }
        }
    }
}
