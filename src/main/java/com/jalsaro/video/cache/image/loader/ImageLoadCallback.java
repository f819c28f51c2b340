/*
 * Receives either the loaded bitmap or the URL with an error text.
 */
package com.jalsaro.video.cache.image.loader;

import android.graphics.Bitmap;

public interface ImageLoadCallback {

    void onSuccessLoad(Bitmap bitmap, String url);

    void onFailedLoad(String url, String errorInfo);
}
