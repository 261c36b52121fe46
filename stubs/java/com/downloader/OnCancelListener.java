/* Stand-in for PRDownloader's OnCancelListener (see PRDownloader). */
package com.downloader;

public interface OnCancelListener {
    void onCancel();
}
