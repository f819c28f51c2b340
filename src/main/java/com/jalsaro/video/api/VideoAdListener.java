package com.jalsaro.video.api;

import com.jalsaro.core.api.AdError;

/**
 * What the host hears while a video ad is shown.
 */
public interface VideoAdListener {

    void onAdVideoStart();

    void onAdVideoComplete();

    void onAdError(AdError error);

    /**
     * @param success whether the server-to-server reward request was accepted
     */
    void onADS2SCallback(boolean success);

    void onVideoPause();

    void onVideoResume();

    void onAdClicked();

    void onAdClose(VideoAdResult result);
}
