package com.jalsaro.video.cache;

import android.content.Context;

import com.fhcore.common.entity.AdInfo;
import com.jalsaro.video.cache.model.CachedAdFile;
import com.jalsaro.video.cache2.VideoAdDao;
import com.jalsaro.video.cache2.VideoAdFileDao;
import com.jalsaro.video.cache2.VideoDbHelper;

import java.util.List;

/**
 * Hands the ad pages the slot's AdData that the host set, its cached ad and that ad's video file.
 */
public final class AdManager {

    private static AdManager instance;
    private final Context context;
    private AdData adData;

    private AdManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager(context);
        }
        return instance;
    }

    /** Called by the host before it opens an ad page. */
    public void setAdData(AdData adData) {
        this.adData = adData;
    }

    public AdData getAdData() {
        return adData;
    }

    /** The newest ad stored for the slot of the AdData, or null. */
    public AdInfo getAdInfo() {
        if (adData == null) {
            return null;
        }
        List<AdInfo> ads = VideoAdDao.getInstance(VideoDbHelper.getInstance(context)).queryByPlacement(adData.getSlotId());
        return ads == null ? null : ads.get(0);
    }

    public CachedAdFile getAdFile(String packageName) {
        return VideoAdFileDao.getInstance(VideoDbHelper.getInstance(context)).queryByPackageName(packageName);
    }

    /** Drops an ad that failed to play from the slot's cache. */
    public void removeAd(AdInfo ad, String slotId) {
        if (ad != null) {
            VideoAdDao.getInstance(VideoDbHelper.getInstance(context)).deleteByIdAndPlacement(ad.getId(), slotId);
        }
    }
}
