/*
 * Singleton image fetcher shared by all callers. On a hit, load answers straight from an LRU
 * memory cache. On a miss, it downloads and decodes the bytes on the background pool, caches any
 * decoded bitmap and posts the outcome through UiDispatcher.
 */
package com.jalsaro.video.cache.image.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;

import com.fhcore.common.core.UiDispatcher;
import com.fhcore.common.net.BaseRequest;
import com.fhcore.common.utils.executor.BackgroundExecutor;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images by URL into a memory cache, so an image preloaded with the ad shows at once on its
 * page. Callbacks run on the main thread.
 */
public final class ImageLoader {

    private static ImageLoader instance;

    /**
     * Capacity is an eighth of the heap limit, counted in bytes because sizeOf returns each
     * bitmap's byte count; a 256 MB limit allows 32 MB, and a 1000x1000 ARGB_8888 bitmap uses
     * 4,000,000 of it.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
                    (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private ImageLoader() {
    }

    public static synchronized ImageLoader with(Context context) {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void load(final String url, final ImageLoadCallback callback) {
        // An empty or null URL fails at once on the caller's thread rather than through the
        // main-thread post.
        if (TextUtils.isEmpty(url)) {
            callback.onFailedLoad(url, "url is empty");
            return;
        }
        Bitmap cached = cache.get(url);
        if (cached != null) {
            // A cache hit also calls back synchronously on the caller's thread.
            callback.onSuccessLoad(cached, url);
            return;
        }
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                // Kept when decoding returns null for bytes that are not an image, and replaced by
                // the exception message when the fetch itself fails.
                String error = "not an image";
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // There is no status check here: an error status makes getInputStream throw,
                    // and the catch handles it.
                    byte[] data = BaseRequest.readAll(conn.getInputStream());
                    conn.disconnect();
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                } catch (Exception e) {
                    error = String.valueOf(e.getMessage());
                }
                if (bitmap != null) {
                    // Two loads of the same URL that overlap both download, and the later put
                    // replaces the earlier bitmap.
                    cache.put(url, bitmap);
                }
                final Bitmap result = bitmap;
                final String reason = error;
                UiDispatcher.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.onSuccessLoad(result, url);
                        } else {
                            callback.onFailedLoad(url, reason);
                        }
                    }
                });
            }
        });
    }
}
