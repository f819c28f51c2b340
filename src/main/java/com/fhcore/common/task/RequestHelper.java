package com.fhcore.common.task;

import android.content.Context;
import android.text.TextUtils;

import com.fhcore.common.utils.Logger;
import com.fhcore.common.utils.executor.BackgroundExecutor;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends an ad's tracking requests and follows its click URL.
 */
public class RequestHelper {

    private static final String TAG = "RequestHelper";
    private static final int MAX_REDIRECTS = 5;

    public RequestHelper(Context context, String slotId) {
    }

    /** Sends a GET to the URL in the background; an empty URL is skipped. */
    public void track(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    Logger.debug(TAG, url + " -> " + conn.getResponseCode());
                    conn.disconnect();
                } catch (Exception e) {
                    Logger.error(TAG, "tracking failed: " + url, e);
                }
            }
        });
    }

    /**
     * Follows the redirects of a URL on this thread and returns where they end: the first address
     * that is not http(s), or the last one reached.
     */
    public String resolve(String url) {
        try {
            for (int i = 0; i < MAX_REDIRECTS && url != null && url.startsWith("http"); i++) {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setInstanceFollowRedirects(false);
                int code = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                if (code / 100 != 3 || location == null) {
                    break;
                }
                url = location;
            }
        } catch (Exception e) {
            Logger.error(TAG, "click redirect failed: " + url, e);
        }
        return url;
    }
}
