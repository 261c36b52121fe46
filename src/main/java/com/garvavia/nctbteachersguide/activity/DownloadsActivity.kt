/*
 * Finds PDF files one folder level below an app-named storage directory, lists them in a
 * RecyclerView, opens one in PdfViewerActivity on tap and deletes one after the user confirms.
 * onCreate runs initVariable, initView and initListener in that order: the adapter is built over
 * the shared downloads list, then attached to the view, then given its listeners. Files are listed
 * only while write-storage permission is held; otherwise the result of the permission request
 * either starts the listing or shows an explanation dialog. The downloads list is the adapter's
 * only data, so every add or remove here is followed by an adapter notify call.
 */
package com.garvavia.nctbteachersguide.activity

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.garvavia.nctbteachersguide.R
import com.garvavia.nctbteachersguide.adapter.DownloadsAdapter
import com.garvavia.nctbteachersguide.app.App
import com.garvavia.nctbteachersguide.listener.OnDeleteListener
import com.garvavia.nctbteachersguide.listener.OnItemClickListener
import com.garvavia.nctbteachersguide.utils.PathUtil

import kotlinx.android.synthetic.main.activity_downloads.*

import java.io.File

class DownloadsActivity : BaseActivity() {
    private lateinit var mContext: Context
    /**
     * Matched in onRequestPermissionsResult to pick out this activity's own storage request from
     * any other result.
     */
    private val STORAGE_PERMISSION_REQUEST_CODE = 11
    /**
     * The adapter holds this same list instance, and positions reported by the adapter index
     * directly into it.
     */
    private var downloads : ArrayList<File> = ArrayList()
    private lateinit var adapter: DownloadsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initVariable()
        initView()
        initListener()
        initFullscreenAd()
    }

    private fun initVariable() {
        mContext = this
        // The adapter receives this activity's list itself, so items added later by
        // listDirectories appear after a notify call.
        adapter = DownloadsAdapter(downloads)
    }

    private fun initView() {
        setContentView(R.layout.activity_downloads)
        title = getString(R.string.title_downloads)
        setupBackArrow()

        initBannerAd()
        showBannerAd()

        rvDownloads.layoutManager = LinearLayoutManager(mContext)
        rvDownloads.setHasFixedSize(true)
        rvDownloads.adapter = adapter
        // Without permission the list stays empty until onRequestPermissionsResult calls
        // listDirectories.
        if (isPermissionGranted()) {
            listDirectories()
        }else {
            askForPermission()
        }
    }

    private fun initListener() {
        adapter.setItemClickListener(object : OnItemClickListener{
            override fun onClick(position: Int) {
                // The name sent to the viewer has every ".pdf" occurrence removed, e.g. "ch1.pdf"
                // becomes "ch1".
                startActivity(Intent(mContext, PdfViewerActivity::class.java).putExtra("book_path", downloads[position].absolutePath)
                .putExtra("book_name", downloads[position].name.replace(".pdf","")))
                countNormalClick()
            }
        }, object : OnDeleteListener{
            override fun onDelete(position: Int) {
                showDeleteDialog(position)
            }
        })
    }

    private fun isPermissionGranted(): Boolean {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    private fun askForPermission() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), STORAGE_PERMISSION_REQUEST_CODE)
    }

    /**
     * Checks exactly two levels: each non-file entry in the directory is treated as a folder, and
     * only its direct PDF files are added. Files lying directly in the directory and anything
     * nested deeper are skipped. A missing directory, an empty one or one with no PDFs shows
     * tvNoDownloads; a null listing shows the error dialog, which closes the activity.
     */
    private fun listDirectories() {
        val dir = PathUtil.getDir(App.instance.getString(R.string.app_name) + "/")
        val dirFile = File(dir)
        if (dirFile.exists()){
            var files = dirFile.listFiles()
            if (files != null) {
                if (files.isNotEmpty()){
                    for (file in files){
                        if (!file.isFile){
                            val subFolderFiles = file.listFiles()
                            if (subFolderFiles.isNotEmpty()){
                                for (chapter in subFolderFiles){
                                    if (chapter.isFile && isPdf(chapter)){
                                        downloads.add(chapter)
                                    }
                                }
                            }
                        }
                    }
                    // The adapter is notified once, after all files have been added.
                    adapter.notifyDataSetChanged()
                    if (downloads.isEmpty()) {
                        tvNoDownloads.visibility = View.VISIBLE
                    }
                }else{
                    tvNoDownloads.visibility = View.VISIBLE
                }
            }else{
                showErrorDialog()
            }
        }else{
            tvNoDownloads.visibility = View.VISIBLE
        }
    }

    /**
     * The extension is the text after the last dot, compared without case: "Ch1.PDF" splits into
     * "Ch1" and "PDF", so the result is true. A name with no dot is compared whole.
     */
    private fun isPdf(file: File): Boolean{
        return if (file.isFile){
            file.name.split(".")[file.name.split(".").lastIndex].toLowerCase() == "pdf"
        }else{
            false
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // Only the first result is checked because only one permission is requested; an empty
            // array, from a cancelled request, counts as a denial.
            STORAGE_PERMISSION_REQUEST_CODE -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty()
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ) {
                    listDirectories()
                }else{
                    showExplanationDialog()
                }
                return
            }

            else -> {
                // Ignore all other requests.
            }
        }
    }

    /**
     * The positive button asks for permission again, which leads back to
     * onRequestPermissionsResult; the negative button closes the activity.
     */
    private fun showExplanationDialog() {
        val mBuilder: AlertDialog.Builder = AlertDialog.Builder(mContext).apply {
            setTitle("\u09aa\u09be\u09b0\u09ae\u09bf\u09b6\u09a8 \u09aa\u09cd\u09b0\u09df\u09cb\u099c\u09a8")
            setMessage("\u09b8\u0982\u09b0\u0995\u09cd\u09b7\u09bf\u09a4 \u09ac\u0987\u0997\u09c1\u09b2\u09cb \u09a6\u09c7\u0996\u09be\u09b0 \u099c\u09a8\u09cd\u09af \u09b8\u09cd\u099f\u09cb\u09b0\u09c7\u099c \u09aa\u09be\u09b0\u09ae\u09bf\u09b6\u09a8 \u09aa\u09cd\u09b0\u09df\u09cb\u099c\u09a8\u0964")
            setPositiveButton("\u09aa\u09be\u09b0\u09ae\u09bf\u09b6\u09a8 \u09a6\u09bf\u09a8", { _, _ ->
                askForPermission()
            })
            setNegativeButton("\u09ac\u09be\u09a6 \u09a6\u09bf\u09a8", { dialog, _ ->
                dialog.dismiss()
                finish()
            })
        }
        val mDialog: AlertDialog = mBuilder.create()
        // Button text size is set in the show listener because the dialog's buttons exist only
        // after it has been shown.
        mDialog.setOnShowListener { dialog ->
            dialog as AlertDialog
            val mPositiveButton: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            mPositiveButton.textSize = 18f
            val mNegativeButton: Button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            mNegativeButton.textSize = 18f
        }
        mDialog.show()
    }

    /**
     * Reached when listing the directory returns null; its only button closes the activity.
     */
    private fun showErrorDialog() {
        val mBuilder: AlertDialog.Builder = AlertDialog.Builder(mContext).apply {
            setMessage("\u09ab\u09be\u0987\u09b2 \u09b0\u09bf\u09a1 \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964")
            setPositiveButton("\u0993\u0995\u09c7", { _, _ ->
               finish()
            })
        }
        val mDialog = mBuilder.create()
        mDialog.show()
    }

    private fun showDeleteDialog(position: Int) {
        // The file is taken from the list before any removal, so the deletion still targets it
        // after later entries shift down.
        val file = downloads[position]
        val mBuilder: AlertDialog.Builder = AlertDialog.Builder(mContext).apply {
            setTitle(file.name.replace(".pdf",""))
            setMessage("\u0986\u09aa\u09a8\u09bf \u0995\u09bf \u09ac\u0987\u099f\u09bf \u09a1\u09bf\u09b2\u09bf\u099f \u0995\u09b0\u09a4\u09c7 \u099a\u09be\u09a8?")
            setPositiveButton("\u09a1\u09bf\u09b2\u09bf\u099f \u0995\u09b0\u09c1\u09a8", { dialog, _ ->
               downloads.removeAt(position)
                // The list and the adapter are updated before the file is removed from disk, and
                // tvNoDownloads appears once the last item is gone.
                adapter.notifyItemRemoved(position)
                deleteBook(file)
                if (downloads.isEmpty()) {
                    tvNoDownloads.visibility = View.VISIBLE
                }
            })
            setNegativeButton("\u09ac\u09be\u09a6 \u09a6\u09bf\u09a8", { dialog, _ ->
                dialog.dismiss()
            })
        }
        val mDialog: AlertDialog = mBuilder.create()
        mDialog.setOnShowListener { dialog ->
            dialog as AlertDialog
            val mPositiveButton: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            mPositiveButton.textSize = 18f
            val mNegativeButton: Button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            mNegativeButton.textSize = 18f
        }
        mDialog.show()
    }

    /**
     * Deletes only the PDF file itself; the folder that held it stays in place, even when it is
     * left empty.
     */
    private fun deleteBook(file: File) {
        file.delete()
    }
}
