package com.fhcore.common.config;

import org.json.JSONObject;

/**
 * A slot's config, read by SlotConfigManager; each missing key keeps its default.
 */
public class SlotConfig {

    private final JSONObject json;

    SlotConfig(JSONObject json) {
        this.json = json;
    }

    public boolean isWifiOnly() {
        return json.optBoolean("wifi_only", false);
    }

    public int getMaxOffsetPages() {
        return json.optInt("max_offset_pages", 3);
    }

    /** -2 asks for as many ads as the loader keeps. */
    public int getRequestCount() {
        return json.optInt("request_count", -2);
    }

    /** In milliseconds; 0 leaves the loader's fallback of one hour. */
    public long getVideoTimeout() {
        return json.optLong("video_timeout", 0);
    }

    public boolean isClosable() {
        return json.optBoolean("closable", false);
    }

    /** Nonzero makes a tap anywhere on the end card a click. */
    public int getStatus() {
        return json.optInt("status", 0);
    }
}
