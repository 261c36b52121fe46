/*
 * Lists Class names one per row and reports taps as adapter positions to the listener given by
 * setItemClickListener, which must be called before the first tap since the field is lateinit.
 */
package com.garvavia.nctbteachersguide.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garvavia.nctbteachersguide.R
import com.garvavia.nctbteachersguide.data.model.Class
import com.garvavia.nctbteachersguide.listener.OnItemClickListener

class ClassListAdapter(private val classList: ArrayList<Class>) : RecyclerView.Adapter<ClassListAdapter.ViewHolder>() {

    private lateinit var mListener: OnItemClickListener

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tvClassName).text = classList[position].name
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_class, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return classList.size
    }

    fun setItemClickListener(listener: OnItemClickListener) {
        mListener = listener
    }

    /**
     * The constructor's list is cleared and refilled in place, so a caller holding that list sees
     * the new contents. Passing that same list in would clear it before the copy and leave it
     * empty. notifyDataSetChanged then rebinds every row.
     */
    fun updateList(newList: ArrayList<Class>) {
        classList.clear()
        classList.addAll(newList)
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                mListener.onClick(adapterPosition)
            }
        }
    }
}
