/*
 * Fetches a video URL into a temporary file beside the destination and renames it into place, so a
 * partial download never appears at the final path. The done flag is flipped once by compareAndSet
 * in succeed or fail. This lets cancel race with run from another thread: whichever reaches the
 * flag first decides the single callback, and run checks it to stop reading early. A destination
 * that is already a file counts as a cached success and makes no network call.
 */
package com.jalsaro.video.cache;

import com.fhcore.common.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads a video to its path. The callback is called once: with outCache true when the file was
 * already there, or with "VIDEO DONWLOAD TIME_OUT" when cancel() stops the download.
 */
public class DownloadTask implements Runnable {

    public interface Callback {
        void onSuccess(String filePath, boolean outCache);

        void onFailed(String reason);
    }

    private static final String TAG = "DownloadTask";
    private static final int TIMEOUT = 15000;

    private final String url;
    private final String destPath;
    private final AtomicBoolean done = new AtomicBoolean(false);
    private Callback callback;

    public DownloadTask(String url, String destPath) {
        this.url = url;
        this.destPath = destPath;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void cancel() {
        fail("VIDEO DONWLOAD TIME_OUT");
    }

    @Override
    public void run() {
        // A task cancelled before it starts does nothing.
        if (done.get()) {
            return;
        }
        if (url == null || destPath == null) {
            fail("NO VIDEO URL");
            return;
        }
        File dest = new File(destPath);
        if (dest.isFile()) {
            succeed(true);
            return;
        }
        // For example, a destination of /cache/v/a.mp4 is written first as /cache/v/a.mp4.tmp.
        File temp = new File(destPath + ".tmp");
        try {
            dest.getParentFile().mkdirs();
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                fail("http " + code);
                return;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The flag is checked before each 8 KB read, so cancel stops the loop after at
                // most one more chunk, though a blocked read can still wait up to the 15-second
                // read timeout.
                while (!done.get() && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
                conn.disconnect();
            }
            // After a cancel the rename is skipped and the partial temp file is deleted; fail then
            // finds done already set and sends nothing more.
            if (!done.get() && temp.renameTo(dest)) {
                succeed(false);
            } else {
                temp.delete();
                fail("VIDEO FILE NOT SAVED");
            }
        } catch (Exception e) {
            Logger.error(TAG, "download failed: " + url, e);
            temp.delete();
            // getMessage can be null, which becomes the text "null".
            fail(String.valueOf(e.getMessage()));
        }
    }

    private void succeed(boolean outCache) {
        // With no callback set, the outcome is still recorded, so a callback set later never hears
        // of it.
        if (done.compareAndSet(false, true) && callback != null) {
            callback.onSuccess(destPath, outCache);
        }
    }

    private void fail(String reason) {
        if (done.compareAndSet(false, true) && callback != null) {
            callback.onFailed(reason);
        }
    }
}
