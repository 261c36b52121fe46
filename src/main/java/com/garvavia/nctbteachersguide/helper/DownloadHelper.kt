/*
 * Builds the app's book dialogs: an options dialog that either opens online reading or hands the
 * download choice back to the caller, a dialog that opens the downloaded book in the PDF viewer,
 * and a storage-permission explanation dialog. All members sit in a companion object, so callers
 * use them without an instance, and no state carries over between calls. Both reading paths pass
 * the Book to the next activity as an intent extra under the same key, book_bundle. Each dialog is
 * created and shown first and then wired, so its click handlers can dismiss the exact instance
 * they belong to.
 */
package com.garvavia.nctbteachersguide.helper

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.garvavia.nctbteachersguide.R
import com.garvavia.nctbteachersguide.activity.PdfViewerActivity
import com.garvavia.nctbteachersguide.activity.ReadOnlineActivity
import com.garvavia.nctbteachersguide.data.model.Book
import com.garvavia.nctbteachersguide.listener.OnOptionSelectedListener
import com.garvavia.nctbteachersguide.utils.AppUtil
import com.garvavia.nctbteachersguide.utils.NetworkUtil
import com.garvavia.nctbteachersguide.view.OptionView

class DownloadHelper {
    companion object {

        /**
         * Request codes that pick which explanation message showExplanationDialog sets and that
         * are forwarded unchanged to AppUtil.askStoragePermission; only these two values give that
         * dialog a message.
         */
        private val STORAGE_READ_PERMISSION_REQUEST_CODE = 11
        private val STORAGE_WRITE_PERMISSION_REQUEST_CODE = 12

        /**
         * The download option does no work here: it only calls listener.onDownloadClicked, so the
         * caller decides how a download starts, and then the dialog closes.
         */
        fun showDialog(
                context: Context,
                book: Book,
                listener: OnOptionSelectedListener
        ) {
            val builder = AlertDialog.Builder(context)
            val view = LayoutInflater.from(context).inflate(R.layout.view_book_options_dialog, null, false)
            builder.setView(view)
            val dialog = builder.create()
            dialog.show()

            val optionReadOnline = view.findViewById<OptionView>(R.id.optionReadOnline)
            optionReadOnline.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Online reading needs a network; with none, the network error is shown
                    // instead of starting ReadOnlineActivity, and the dialog closes in both cases.
                    if (NetworkUtil.isNetworkAvailable())
                        context.startActivity(Intent(context, ReadOnlineActivity::class.java)
                                .putExtra("book_bundle", book)
                        )
                    else NetworkUtil.showNetworkError(context)
                    dialog.dismiss()
                }
            })

            val optionDownload = view.findViewById<OptionView>(R.id.optionDownload)
            optionDownload.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    listener.onDownloadClicked()
                    dialog.dismiss()
                }
            })
        }

        /**
         * Shows a dialog titled with book.name whose action button opens the book through openPdf
         * and then dismisses the dialog.
         */
        fun showPdfOpeningDialog(
                activity: Activity,
                book: Book
        ) {
            val builder = AlertDialog.Builder(activity)
            val view = LayoutInflater.from(activity).inflate(R.layout.view_dl_complete_dialog, null, false)
            builder.setView(view)

            val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
            tvTitle.text = book.name

            val dialog = builder.create()
            dialog.show()

            val btnAction = view.findViewById<TextView>(R.id.btnAction)
            btnAction.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    DownloadHelper.openPdf(activity, book)
                    dialog.dismiss()
                }
            })
        }

        /**
         * Starts PdfViewerActivity with the Book under book_bundle, the same key the
         * online-reading path uses, so both viewers receive the book the same way.
         */
        fun openPdf(activity: Activity, book: Book) {
            activity.startActivity(
                    Intent(activity, PdfViewerActivity::class.java)
                            .putExtra("book_bundle", book)
            )
        }

        /**
         * Explains why storage permission is needed; permissionCode chooses the message and is
         * passed as is to AppUtil.askStoragePermission when the positive button is pressed, while
         * the negative button only dismisses.
         */
        fun showExplanationDialog(activity: Activity, permissionCode: Int) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("\u09aa\u09be\u09b0\u09ae\u09bf\u09b6\u09a8 \u09aa\u09cd\u09b0\u09df\u09cb\u099c\u09a8")
            // Any code other than the two constants leaves the dialog with its title and buttons
            // but no message.
            if (permissionCode == STORAGE_READ_PERMISSION_REQUEST_CODE) {
                builder.setMessage("\u09ac\u0987 \u09aa\u09dc\u09be\u09b0 \u099c\u09a8\u09cd\u09af \u09b8\u09cd\u099f\u09cb\u09b0\u09c7\u099c \u09aa\u09be\u09b0\u09ae\u09bf\u09b6\u09a8 \u09aa\u09cd\u09b0\u09df\u09cb\u099c\u09a8\u0964")
            } else if (permissionCode == STORAGE_WRITE_PERMISSION_REQUEST_CODE) {
                builder.setMessage("\u09ac\u0987 \u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u0995\u09b0\u09be\u09b0 \u099c\u09a8\u09cd\u09af \u09b8\u09cd\u099f\u09cb\u09b0\u09c7\u099c \u09aa\u09be\u09b0\u09ae\u09bf\u09b6\u09a8 \u09aa\u09cd\u09b0\u09df\u09cb\u099c\u09a8\u0964")
            }
            builder.setPositiveButton("\u09aa\u09be\u09b0\u09ae\u09bf\u09b6\u09a8 \u09a6\u09bf\u09a8", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    AppUtil.askStoragePermission(activity, permissionCode)
                }
            })
            builder.setNegativeButton("\u09ac\u09be\u09a6 \u09a6\u09bf\u09a8", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    dialog.dismiss()
                }
            })
            val dialog = builder.create()
            // Button text size is set in onShow because AlertDialog creates its buttons only when
            // the dialog is shown, so getButton called earlier would return null; both buttons are
            // set to 18sp.
            dialog.setOnShowListener(object:DialogInterface.OnShowListener{
                override fun onShow(dialog: DialogInterface?) {
                    var alertDialog = dialog as AlertDialog
                    var btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    btnPositive.textSize = 18f
                    var btnNegative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    btnNegative.textSize = 18f
                }
            })
            dialog.show()
        }
    }
}
