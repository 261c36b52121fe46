/*
 * Shows a non-cancelable progress dialog that downloads one book's PDF with PRDownloader and
 * reports the outcome to the hosting context. The book arrives through arguments set by
 * newInstance and is read in onCreate. onCreateDialog builds the view and starts the download at
 * once, storing its id. The download's callbacks update the status and size text, notify the
 * host's DownloadListener on success, or show an error dialog. Every exit path dismisses the
 * dialog, and onDestroy cancels the stored download.
 */
package com.garvavia.nctbteachersguide.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garvavia.nctbteachersguide.R
import com.garvavia.nctbteachersguide.data.model.Book
import com.garvavia.nctbteachersguide.listener.DownloadListener
import com.garvavia.nctbteachersguide.utils.AppUtil
import com.garvavia.nctbteachersguide.utils.NetworkUtil
import com.garvavia.nctbteachersguide.utils.PathUtil
import com.downloader.OnCancelListener
import com.downloader.OnDownloadListener
import com.downloader.OnProgressListener
import com.downloader.OnStartOrResumeListener
import com.downloader.PRDownloader
import com.downloader.Progress

class DownloadFragment: DialogFragment() {


    companion object {
        /**
         * Stores the book under "book_bundle", the key onCreate reads; onCreateDialog needs the
         * lateinit book, so the fragment must be built through this method.
         */
        fun newInstance(book: Book):DownloadFragment{
            val fragment=DownloadFragment()
            val bundleData = Bundle()
            bundleData.putParcelable("book_bundle",book)
            fragment.arguments=bundleData
            return fragment
        }
    }

    private lateinit var book:Book
    /**
     * Stays -1 until startDownload stores the id PRDownloader returns, which the cancel button and
     * onDestroy pass to cancel.
     */
    private var downloadId=-1
    private var downloadListener:DownloadListener?=null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Back presses and outside taps don't close the dialog, so it closes only through the
        // cancel button, completion or an error.
        isCancelable=false
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(arguments!=null){
            if(arguments!!.containsKey("book_bundle")){
                book=arguments!!.getParcelable("book_bundle")!!
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context!!)
        val view = LayoutInflater.from(context!!).inflate(R.layout.view_download_progress, null, false)
        builder.setView(view)
        view.findViewById<TextView>(R.id.tvTitle).text = book.name
        view.findViewById<TextView>(R.id.btnCancel).setOnClickListener {
            PRDownloader.cancel(downloadId)
            dismiss()
        }
        //now start downloading
        startDownload(view)
        // The download is already running when this dialog is returned, since startDownload ran
        // before the dialog was created.
        return builder.create()
    }

    @SuppressLint("SetTextI18n")
    private fun startDownload(view:View){
        // The target folder and URL come from the book, and the file is saved as the book's name
        // plus ".pdf".
        val dirPath = PathUtil.generateDir(book)
        val url= PathUtil.generateDownloadUrl(book.drive_id)
        downloadId = PRDownloader.download(url, dirPath, "${book.name}.pdf")
                .build()
                .setOnStartOrResumeListener (object : OnStartOrResumeListener {
                    override fun onStartOrResume() {
                        view.findViewById<TextView>(R.id.tvDownloadStatus).text = "Downloading…"
                    }
                })
                .setOnCancelListener(object : OnCancelListener {
                    override fun onCancel() {
                        // A download cancelled in onDestroy calls back after the fragment is gone.
                        if (isAdded) dismiss()
                    }
                })
                .setOnProgressListener(object : OnProgressListener {
                    override fun onProgress(progress: Progress) {
                        // Converts bytes to decimal megabytes; for example, 2,500,000 bytes times
                        // 0.001 times 0.001 gives 2.5, shown as "2.50 MB".
                        val currentProgress = "${"%.2f".format(progress.currentBytes*0.001*0.001)} MB" //in mega bytes
                        view.findViewById<TextView>(R.id.tvProgress).text = currentProgress
                    }
                })
                .start(object : OnDownloadListener {
                    override fun onDownloadComplete() {
                        if (!isAdded) return
                        downloadListener?.onDownloadComplete()
                        // Allowing state loss lets the dialog close even when the callback arrives
                        // after the host has saved its state.
                        dismissAllowingStateLoss()
                    }
                    override fun onError(error: com.downloader.Error?) {
                        if(error!=null && isAdded){
                            // Server errors get a generic dialog; every other error is shown as a
                            // network problem.
                            if(error.isServerError){
                                AppUtil.showCommonDialog(context,"Server Error")
                                dismissAllowingStateLoss()
                            }else{
                                NetworkUtil.showNetworkError(context)
                                dismissAllowingStateLoss()
                            }
                        }
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        // A recreated screen gets a new fragment, which starts the download again.
        PRDownloader.cancel(downloadId)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // State is intentionally not saved
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // If the host doesn't implement DownloadListener, the error is only printed, the
            // listener stays null, and completion closes the dialog without notifying anyone.
            downloadListener=context as DownloadListener
        }catch (e:ClassCastException){
            e.printStackTrace()
        }

    }
}
