package com.jalsaro.core.api;

import java.util.List;

/**
 * Load results, and the start and end of a click-through while the ad's click URL is opened.
 */
public interface AdListener {

    void onAdLoaded(List<Ad> ads);

    void onLoadError(AdError error);

    default void onAdClickStart(Ad ad) {
    }

    default void onAdClickEnd(Ad ad) {
    }
}
