/*
 * Helpers in a companion object that each build an implicit Intent or an AlertDialog from a
 * caller-supplied Context and then start or show it at once. The share, rate and store links use
 * App.instance's package name, so they point at whichever package is installed. The permission
 * pair is meant to be used together: check with isStoragePermissionGranted, and if it returns
 * false call askStoragePermission. The Activity then gets the answer back in its permission result
 * callback under the request code.
 */
package com.garvavia.nctbteachersguide.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import com.garvavia.nctbteachersguide.R
import com.garvavia.nctbteachersguide.app.App

class AppUtil {
    companion object {
        /**
         * Wraps a plain-text ACTION_SEND in a chooser so the user picks the target app. The body
         * is a fixed Bengali invitation, then the app name in quotes, then a Play Store details
         * link for this package.
         */
        fun shareApp(context: Context) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, App.instance.getString(R.string.app_name))
            intent.putExtra(
                Intent.EXTRA_TEXT,
                "এনসিটিবি শিক্ষক সহায়িকা বইসমূহ পড়তে ও সংরক্ষণ করতে আজই ডাউনলোড করুন -\n\n" +
                        "\"${context.getString(R.string.app_name)}\"\n" +
                        "https://play.google.com/store/apps/details?id=" + App.instance.packageName
            )
            context.startActivity(Intent.createChooser(intent, "Share"))
        }

        /**
         * Works like shareApp, but the subject is the book name, and the same name is quoted at
         * the start of the message body.
         */
        fun shareBook(context: Context, bookName: String) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, bookName)
            intent.putExtra(
                Intent.EXTRA_TEXT,
                "\"${bookName}\" সহ অন্যান্য সকল এনসিটিবি শিক্ষক সহায়িকা বইসমূহ পড়তে ও সংরক্ষণ করতে আজই ডাউনলোড করুন -\n\n" +
                        "\"${context.getString(R.string.app_name)}\"\n" +
                        "https://play.google.com/store/apps/details?id=" + App.instance.packageName
            )
            context.startActivity(Intent.createChooser(intent, "Share"))
        }

        fun rateApp(context: Context) {
            val intent = Intent(Intent.ACTION_VIEW)
            // The market scheme is handled by an installed store app, and the intent is started
            // directly rather than through a chooser.
            intent.data = Uri.parse("market://details?id=" + App.instance.packageName)
            context.startActivity(intent)
        }

        fun sendFeedback(context: Context) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/email"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("contact@mail.example"))
            intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback about ${App.instance.getString(R.string.app_name)}")
            intent.putExtra(Intent.EXTRA_TEXT, "Hello, \n")
            context.startActivity(Intent.createChooser(intent, "Send Feedback:"))
        }

        fun viewMoreApps(context: Context) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://play.google.com/store/search?q=pub%3A%20SampleDev%E2%84%A2&c=apps")
            context.startActivity(intent)
        }

        fun aboutApp(context: Context) {
            AlertDialog.Builder(context).apply {
                setTitle("About")
                setMessage(
                    App.instance.getString(R.string.app_name) +
                            "\nApp version : 1.3\nDeveloper : SampleDev™\nE-mail : contact@mail.example\n"
                )
            }.create().show()
        }

        /**
         * Does nothing when context is null. The default empty title leaves the dialog with no
         * title rather than a blank one.
         */
        fun showCommonDialog(context: Context?, message: String, title: String = "") {
            context?.let {
                with(AlertDialog.Builder(it)) {
                    if (title != "") setTitle(title)
                    setMessage(message)
                    setPositiveButton("ওকে") { dialog, _ -> dialog.dismiss() }
                }.create().apply {
                    // An AlertDialog's buttons exist only once it is shown, so the positive
                    // button's text size is set in the show listener rather than before show().
                    setOnShowListener {
                        val positiveButton = (it as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
                        positiveButton.textSize = 18f
                    }
                }.show()
            }
        }

        fun isStoragePermissionGranted(context: Context): Boolean {
            // Returns true only when WRITE_EXTERNAL_STORAGE is granted at the moment of the call.
            return if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                true
            else {
                false
            }
        }

        fun askStoragePermission(activity: Activity, requestCode: Int) {
            // The request is asynchronous: this returns before the user answers, and the result
            // arrives in the Activity's onRequestPermissionsResult with the given requestCode.
            ActivityCompat.requestPermissions(activity, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
        }
    }
}
