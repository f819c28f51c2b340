package com.fhcore.common.utils;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class PrefUtils {

    private PrefUtils() {
    }

    public static int getInt(Context context, String name, String key, int defValue) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static void putInt(Context context, String name, String key, int value) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    /** The JSON object stored as text under the key; empty when there is none or it is not JSON. */
    public static JSONObject getJson(Context context, String name, String key) {
        String text = context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, null);
        try {
            return text == null ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
