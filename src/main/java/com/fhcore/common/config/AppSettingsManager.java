package com.fhcore.common.config;

import android.content.Context;

import com.fhcore.common.core.Constants;
import com.fhcore.common.utils.PrefUtils;

/**
 * App settings live in the SDK's shared preferences, under "settings_" + appId, as a JSON object
 * that the host writes.
 */
public final class AppSettingsManager {

    private static AppSettingsManager instance;
    private final Context context;

    private AppSettingsManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppSettingsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettingsManager(context);
        }
        return instance;
    }

    public AppSettings getSettings(String appId) {
        return new AppSettings(PrefUtils.getJson(context, Constants.SP_NAME, "settings_" + appId));
    }
}
