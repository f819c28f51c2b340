/*
 * Builds the GET request for a slot's campaigns and turns the reply into a CampaignResponse for a
 * callback. The caller fills params through the setters and then calls load, which runs execute
 * from BaseRequest either on the background executor or inline; this class supplies the method,
 * URL, query, headers, body, cacheability and parser that BaseRequest leaves open. Parsing has
 * side effects: it saves the slot's token in TokenHandler and caches the ads on UiDispatcher
 * before returning them.
 */
package com.fhcore.common.core;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.fhcore.common.db.DbHelper;
import com.fhcore.common.db.TokenHandler;
import com.fhcore.common.entity.AdInfo;
import com.fhcore.common.model.CampaignResponse;
import com.fhcore.common.net.BaseRequest;
import com.fhcore.common.utils.DeviceUtils;
import com.fhcore.common.utils.ResponseDecoder;
import com.fhcore.common.utils.StringUtil;
import com.fhcore.common.utils.executor.BackgroundExecutor;
import com.jalsaro.core.api.Ad;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks the ad server for the campaigns of a slot. The reply is Base64 of a JSON object with the
 * slot's next token, its lifetime in seconds and the ads; a reply with no ads is no fill.
 */
public class AdRequest extends BaseRequest {

    public interface Callback {
        void onSuccess(CampaignResponse response);

        void onFailed(String reason);
    }

    private final Context context;
    private final String slotId;
    private final boolean cacheable;
    /**
     * The query string follows insertion order; putting a key again replaces its value but keeps
     * its first place.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private Callback callback;

    public AdRequest(Context context, String slotId, boolean cacheable) {
        this.context = context;
        this.slotId = slotId;
        this.cacheable = cacheable;
        // slot_id is put first, so it always leads the query.
        params.put("slot_id", slotId);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Needs UiDispatcher.init to have run, since the app id comes from its instance.
     */
    public void addDefaultParams() {
        params.put("app_id", UiDispatcher.getInstance().getAppId());
        params.put("package", context.getPackageName());
        params.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        params.put("model", Build.MODEL);
        params.put("network", String.valueOf(DeviceUtils.getNetworkType(context)));
    }

    public void setLoadCount(String loadCount) {
        params.put("load_count", loadCount);
    }

    public void setOffset(int offset) {
        params.put("offset", String.valueOf(offset));
    }

    public void setAdNum(int adNum) {
        params.put("ad_num", String.valueOf(adNum));
    }

    public void setCount(int count) {
        params.put("count", String.valueOf(count));
    }

    public void setAdMode(int adMode) {
        params.put("ad_mode", String.valueOf(adMode));
    }

    public void setExcludeIds(String excludeIds) {
        params.put("exclude_ids", excludeIds);
    }

    public void setToken(String token) {
        // A null token leaves the key out, and any token set earlier stays.
        if (token != null) {
            params.put("token", token);
        }
    }

    public void setVideoFlag(String videoFlag) {
        params.put("video", videoFlag);
    }

    /**
     * Sends the request, in the background when async is true. The callback runs on the main
     * thread: onFailed("result is null") on no fill, onFailed with the error on any other failure.
     */
    public void load(boolean async) {
        Runnable send = new Runnable() {
            @Override
            public void run() {
                CampaignResponse response = null;
                // The default reason stands when execute returns null, which parseResponse does on
                // no fill or an unreadable reply; an exception replaces it with its message, or
                // the text "null" when the message is null.
                String reason = "result is null";
                try {
                    response = (CampaignResponse) execute();
                } catch (Exception e) {
                    reason = String.valueOf(e.getMessage());
                }
                deliver(response, reason);
            }
        };
        // With async false the request runs on the calling thread, yet the callback is still
        // posted to the main thread.
        if (async) {
            BackgroundExecutor.getInstance().execute(send);
        } else {
            send.run();
        }
    }

    private void deliver(final CampaignResponse response, final String reason) {
        UiDispatcher.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // callback is read when the posted task runs, so one set or cleared after load
                // still takes effect.
                if (callback == null) {
                    return;
                }
                if (response != null) {
                    callback.onSuccess(response);
                } else {
                    callback.onFailed(reason);
                }
            }
        });
    }

    @Override
    protected int getMethod() {
        return METHOD_GET;
    }

    @Override
    protected String buildUrl() {
        return UiDispatcher.getInstance().getServerUrl() + Constants.Paths.CAMPAIGNS + "?" + buildParams();
    }

    @Override
    protected Map<String, String> getHeaders() {
        return null;
    }

    @Override
    protected String buildParams() {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (query.length() > 0) {
                query.append("&");
            }
            // Values pass through StringUtil.encode; keys go in as they are.
            query.append(param.getKey()).append("=").append(StringUtil.encode(param.getValue()));
        }
        return query.toString();
    }

    @Override
    protected byte[] getBody() {
        return null;
    }

    @Override
    protected boolean isCacheable() {
        return cacheable;
    }

    /**
     * Stores the slot's next token and returns the ads, or null when there are none.
     */
    @Override
    protected Object parseResponse(String response) {
        try {
            String data = ResponseDecoder.decode(response);
            if (TextUtils.isEmpty(data)) {
                return null;
            }
            JSONObject json = new JSONObject(data);
            String token = json.optString("token", null);
            // The token is saved even when the reply has no ads. token_ttl is in seconds: 3600 at
            // time t gives expiry t + 3,600,000 ms, and a missing ttl gives expiry at the current
            // time.
            if (token != null) {
                TokenHandler.getInstance(DbHelper.getInstance(context)).saveToken(slotId, token,
                                System.currentTimeMillis() + json.optLong("token_ttl") * 1000);
            }
            JSONArray items = json.optJSONArray("ads");
            if (items == null || items.length() == 0) {
                return null;
            }
            List<Ad> ads = new ArrayList<Ad>();
            for (int i = 0; i < items.length(); i++) {
                ads.add(parseAd(items.getJSONObject(i)));
            }
            // The ads are cached under the slot before the response is built, replacing the slot's
            // previous list.
            UiDispatcher.getInstance().cacheAds(slotId, ads);
            return new CampaignResponse(ads);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Missing id, package name, title, body and cta become empty strings, missing URL and video
     * text fields become null, and missing numbers become 0.
     */
    private static AdInfo parseAd(JSONObject item) {
        AdInfo ad = new AdInfo();
        ad.setId(item.optString("id"));
        ad.setPackageName(item.optString("package_name"));
        ad.setTitle(item.optString("title"));
        ad.setBody(item.optString("body"));
        ad.setCta(item.optString("cta"));
        ad.setRating(item.optDouble("rating", 0));
        ad.setStatus(item.optInt("status"));
        ad.setCampaignType(item.optInt("campaign_type"));
        ad.setIconUrl(item.optString("icon_url", null));
        ad.setImageUrl(item.optString("image_url", null));
        ad.setClickUrl(item.optString("click_url", null));
        ad.setImpressionUrl(item.optString("impression_url", null));
        ad.setVideoUrl(item.optString("video_url", null));
        ad.setVideoTracking(item.optString("video_tracking", null));
        ad.setVideoLength(item.optLong("video_length"));
        ad.setVideoSize(item.optLong("video_size"));
        ad.setVideoResolution(item.optString("video_resolution", null));
        return ad;
    }
}
