/*
 * Stand-in for PRDownloader, which no registry serves: a small working downloader. It streams a
 * URL into dirPath/fileName on a background thread (through a ".temp" file, renamed when whole) and
 * calls its listeners back on the main thread.
 */
package com.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * start() gives each request a new id, counting up from 1, and keeps it in running until its pool
 * task ends. cancel() only sets that request's flag and ignores unknown or finished ids. The
 * library instead derives the id from the URL, folder and file name, and can also pause and resume
 * a download, which this stub cannot.
 */
public class PRDownloader {
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static final Map<Integer, DownloadRequest> running = new ConcurrentHashMap<>();

    /**
     * Ignores the context and sets nothing up, so downloads work without this call; the library
     * needs it before its first download.
     */
    public static void initialize(Context context) {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    public static void cancel(int downloadId) {
        DownloadRequest request = running.get(downloadId);
        if (request != null) request.cancelled = true;
    }

    public static class DownloadRequestBuilder {
        private final String url;
        private final String dirPath;
        private final String fileName;

        DownloadRequestBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadRequest build() {
            return new DownloadRequest(url, new File(dirPath, fileName));
        }
    }

    public static class DownloadRequest {
        private final String url;
        private final File file;
        private final Handler main = new Handler(Looper.getMainLooper());
        private OnStartOrResumeListener startListener;
        private OnCancelListener cancelListener;
        private OnProgressListener progressListener;
        private volatile boolean cancelled;

        DownloadRequest(String url, File file) {
            this.url = url;
            this.file = file;
        }

        public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
            startListener = listener;
            return this;
        }

        public DownloadRequest setOnCancelListener(OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public DownloadRequest setOnProgressListener(OnProgressListener listener) {
            progressListener = listener;
            return this;
        }

        public int start(OnDownloadListener listener) {
            int id = nextId.getAndIncrement();
            running.put(id, this);
            executor.execute(() -> {
                try {
                    run(listener);
                } finally {
                    running.remove(id);
                }
            });
            return id;
        }

        private void run(OnDownloadListener listener) {
            if (startListener != null) main.post(startListener::onStartOrResume);
            File temp = new File(file.getPath() + ".temp");
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                int status = connection.getResponseCode();
                if (cancelled) {
                    // Cancelled while connecting: the file is left alone.
                    connection.disconnect();
                    if (cancelListener != null) main.post(cancelListener::onCancel);
                    return;
                }
                if (status >= 400) {
                    connection.disconnect();
                    main.post(() -> listener.onError(new Error(true)));
                    return;
                }
                long total = connection.getContentLengthLong();
                long done = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        if (cancelled) break;
                        out.write(buffer, 0, read);
                        done += read;
                        Progress progress = new Progress(done, total);
                        if (progressListener != null) main.post(() -> progressListener.onProgress(progress));
                    }
                }
                if (cancelled) {
                    temp.delete();
                    if (cancelListener != null) main.post(cancelListener::onCancel);
                } else if (temp.renameTo(file)) {
                    main.post(listener::onDownloadComplete);
                } else {
                    throw new IOException("cannot write " + file);
                }
            } catch (IOException e) {
                temp.delete();
                main.post(() -> listener.onError(new Error(false)));
            }
        }
    }
}
