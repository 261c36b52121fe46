/*
 * Provides a connectivity check plus two error dialogs built from the same layout.
 * isNetworkAvailable reads the ConnectivityManager through App.instance, so it needs no caller
 * Context. The dialog builders do need one and do nothing when it is null. Both dialogs inflate
 * view_error_dialog, fill in its texts and action button, and run an optional callback once the
 * dialog is dismissed.
 */
package com.garvavia.nctbteachersguide.utils

import android.content.Context
import android.net.ConnectivityManager
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.garvavia.nctbteachersguide.R
import com.garvavia.nctbteachersguide.app.App

class NetworkUtil {
    companion object {
        fun isNetworkAvailable(): Boolean {
            val connectivityManager =
                App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // True only when there is an active network and it reports connected; having no active
            // network at all yields false.
            if (connectivityManager.activeNetworkInfo != null && connectivityManager.activeNetworkInfo!!.isConnected) return true
            else return false
        }

        fun showNetworkError(context: Context?, block: (() -> Unit)? = null) {
            context?.let {
                val builder = AlertDialog.Builder(it)
                val view = LayoutInflater.from(it).inflate(R.layout.view_error_dialog, null, false)
                builder.setView(view)

                val tvErrorTitle = view.findViewById<TextView>(R.id.tvErrorTitle)
                tvErrorTitle.text = it.getString(R.string.network_error_title)

                val tvErrorMessage = view.findViewById<TextView>(R.id.tvErrorMessage)
                tvErrorMessage.text = it.getString(R.string.network_error_message)

                // The dialog is created before the button listener is attached because that
                // listener must refer to the dialog in order to dismiss it.
                val dialog = builder.create()

                view.findViewById<TextView>(R.id.btnAction).text = "ওকে"

                view.findViewById<TextView>(R.id.btnAction).setOnClickListener { dialog.dismiss() }

                // Runs block on every dismissal, whether by the button, back press or outside
                // touch, so the caller gets one callback per dialog shown.
                dialog.setOnDismissListener { block?.let { it() } }

                dialog.show()
            }
        }

        fun showServerError(context: Context?, block: (() -> Unit)? = null) {
            context?.let {
                val builder = AlertDialog.Builder(it)
                val view = LayoutInflater.from(it).inflate(R.layout.view_error_dialog, null, false)
                builder.setView(view)

                val tvErrorTitle = view.findViewById<TextView>(R.id.tvErrorTitle)
                // The server error shows only a message, so the title view is removed from the
                // layout rather than left empty.
                tvErrorTitle.visibility = View.GONE

                val tvErrorMessage = view.findViewById<TextView>(R.id.tvErrorMessage)
                tvErrorMessage.text = it.getString(R.string.server_error_message)

                val dialog = builder.create()

                view.findViewById<TextView>(R.id.btnAction).text = "ওকে"

                view.findViewById<TextView>(R.id.btnAction).setOnClickListener { dialog.dismiss() }

                dialog.setOnDismissListener { block?.let { it() } }

                dialog.show()
            }
        }
    }
}
