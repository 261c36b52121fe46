/*
 * Lists downloaded files, showing each file's name without ".pdf" as the title and its parent
 * directory's name as the origin line. Row taps and delete-button taps are reported as adapter
 * positions to two listeners that setItemClickListener must store before any tap, as both are
 * lateinit. The adapter itself never removes entries from the list, even on delete.
 */
package com.garvavia.nctbteachersguide.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.garvavia.nctbteachersguide.R
import com.garvavia.nctbteachersguide.listener.OnDeleteListener
import com.garvavia.nctbteachersguide.listener.OnItemClickListener

import java.io.File

class DownloadsAdapter(private val downloads: ArrayList<File>) : RecyclerView.Adapter<DownloadsAdapter.ViewHolder>() {

    private lateinit var clickListener: OnItemClickListener
    private lateinit var deleteListener: OnDeleteListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_download, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return downloads.size
    }

    /**
     * For a path like /storage/guides/Class 6/Math.pdf, split gives "", "storage", "guides",
     * "Class 6", "Math.pdf"; lastIndex is 4, so get(3) yields "Class 6".
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Name of the file's parent directory
        val name = downloads[position]
                .path
                .split("/")
                .run {
                    get(lastIndex - 1)
                }

        // replace strips every ".pdf" in the name, not just a trailing one, so "Math.pdf" becomes
        // "Math".
        holder.itemView.findViewById<TextView>(R.id.tvBookName).text =
                downloads[position].name.replace(".pdf", "")
        holder.itemView.findViewById<TextView>(R.id.tvOrigin).text = name
    }

    fun setItemClickListener(clickListener: OnItemClickListener, deleteListener: OnDeleteListener) {
        this.clickListener = clickListener
        this.deleteListener = deleteListener
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                clickListener.onClick(adapterPosition)
            }
            // The delete button has its own click listener, so a tap on it goes to onDelete and
            // not to the row's onClick.
            itemView.findViewById<ImageButton>(R.id.ibDelete).setOnClickListener {
                deleteListener.onDelete(adapterPosition)
            }
        }
    }
}
