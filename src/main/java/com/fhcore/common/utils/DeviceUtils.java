/*
 * Static device queries: a random UUID, a coarse network type taken from the active connection,
 * and the secure-settings Android id.
 */
package com.fhcore.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.util.UUID;

public final class DeviceUtils {

    /** Network types: none, wifi, any other connected network. */
    public static final int NETWORK_NONE = 0;
    /**
     * These are this class's own codes; callers such as NetworkUtils compare only against these
     * constants.
     */
    public static final int NETWORK_WIFI = 9;
    public static final int NETWORK_OTHER = 1;

    private DeviceUtils() {
    }

    public static UUID newUuid() {
        return UUID.randomUUID();
    }

    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both yield null here, and a null
        // network counts as NETWORK_NONE, as does one that exists but is not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_OTHER;
    }

    /** The device id the reward request carries. */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
