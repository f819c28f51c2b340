/*
 * Records each VideoAdListener callback in a volatile field, so tests can poll them from
 * idleUntil() and assert on them afterwards. s2s is a Boolean so that null means the callback
 * never came. Pause and resume are ignored.
 */
package com.jalsaro.video;

import com.jalsaro.core.api.AdError;
import com.jalsaro.video.api.VideoAdListener;
import com.jalsaro.video.api.VideoAdResult;

/**
 * What a host's VideoAdListener heard.
 */
public final class VideoEvents implements VideoAdListener {
    public volatile boolean started;
    public volatile boolean completed;
    public volatile AdError error;
    public volatile Boolean s2s;
    public volatile int clicks;
    /**
     * Stays null until the page closes, so a non-null value also shows that the close was
     * reported.
     */
    public volatile VideoAdResult closed;

    @Override
    public void onAdVideoStart() {
        started = true;
    }

    @Override
    public void onAdVideoComplete() {
        completed = true;
    }

    @Override
    public void onAdError(AdError error) {
        this.error = error;
    }

    @Override
    public void onADS2SCallback(boolean success) {
        s2s = success;
    }

    @Override
    public void onVideoPause() {
    }

    @Override
    public void onVideoResume() {
    }

    @Override
    public void onAdClicked() {
        clicks++;
    }

    @Override
    public void onAdClose(VideoAdResult result) {
        closed = result;
    }
}
