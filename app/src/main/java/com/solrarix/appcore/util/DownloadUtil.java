/*
 * A single shared instance runs downloads one after another on its own worker thread and reports
 * through a main-thread Handler: beforeDownload first, throttled onDownloading updates while bytes
 * stream to disk, then one final onDownloading and onDownloadSuccess. Any exception, a non-200
 * status included, deletes the partial file and calls onDownloadFailed instead.
 */
package com.solrarix.appcore.util;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.jessyan.progressmanager.body.ProgressInfo;

/**
 * Downloads a file over HTTP(S) on a background thread; the listener is called on the main
 * thread. A failed download leaves no file behind.
 */
public class DownloadUtil {
    private static final String TAG = "DownloadUtil";
    /**
     * Least time between two progress callbacks.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    private static DownloadUtil instance;
    /**
     * One worker thread, so a second download waits until the first has ended.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized DownloadUtil getInstance() {
        if (instance == null) {
            instance = new DownloadUtil();
        }
        return instance;
    }

    private DownloadUtil() {
    }

    public void download(final String url, final String saveDir, final String fileName,
                         final OnDownloadListener listener) {
        // Posted before the task is queued, so beforeDownload reaches the main thread ahead of any
        // callback of that download.
        mainHandler.post(listener::beforeDownload);
        executor.execute(() -> {
            File file = new File(saveDir, fileName);
            HttpURLConnection connection = null;
            try {
                File dir = new File(saveDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // Any status other than 200, such as 404 or 206, becomes an IOException and so
                // takes the failure path.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new java.io.IOException("HTTP " + connection.getResponseCode());
                }
                // This is -1 when the server sends no Content-Length; the final report then uses
                // the number of bytes read.
                long total = connection.getContentLengthLong();
                long current = 0;
                long lastTime = System.currentTimeMillis();
                long lastBytes = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        current += read;
                        long now = System.currentTimeMillis();
                        if (now - lastTime >= PROGRESS_INTERVAL_MS) {
                            // Bytes per second since the last report: 65536 bytes over 512 ms
                            // gives 65536 * 1000 / 512 = 128000. The divisor is at least
                            // PROGRESS_INTERVAL_MS, so it is never zero.
                            long speed = (current - lastBytes) * 1000 / (now - lastTime);
                            postProgress(listener, new ProgressInfo(current, total, speed));
                            lastTime = now;
                            lastBytes = current;
                        }
                    }
                }
                // With a known length the final report is total of total; with an unknown one, say
                // 3000 bytes read, it reports 3000 of 3000 so a listener can show completion.
                long length = total > 0 ? total : current;
                postProgress(listener, new ProgressInfo(current, length, 0));
                mainHandler.post(listener::onDownloadSuccess);
            } catch (Exception e) {
                LogUtil.e(TAG, "download failed: " + e);
                // Removes a partial file; the result is ignored because the file may not exist
                // when the failure came before it was opened.
                file.delete();
                mainHandler.post(listener::onDownloadFailed);
            } finally {
                if (connection != null) {
                    // Done in finally so the connection is released on success and failure alike.
                    connection.disconnect();
                }
            }
        });
    }

    private void postProgress(OnDownloadListener listener, ProgressInfo info) {
        mainHandler.post(() -> listener.onDownloading(info));
    }

    public boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // False when nothing exists at the path or the delete fails.
        return file.exists() && file.delete();
    }

    public interface OnDownloadListener {
        void beforeDownload();

        void onDownloadSuccess();

        void onDownloading(ProgressInfo progressInfo);

        void onDownloadFailed();
    }
}
