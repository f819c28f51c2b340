package com.fhcore.common.config;

import org.json.JSONObject;

/**
 * The app's settings, read by AppSettingsManager; each missing key keeps its default.
 */
public class AppSettings {

    private final JSONObject json;

    AppSettings(JSONObject json) {
        this.json = json;
    }

    /** How long a cached ad stays valid, in milliseconds; one day by default. */
    public long getCacheValidTime() {
        return json.optLong("cache_valid_time", 24 * 60 * 60 * 1000L);
    }
}
