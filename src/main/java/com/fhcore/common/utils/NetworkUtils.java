/*
 * Checks whether the app or its caller holds a permission, and whether any network is connected
 * according to DeviceUtils.
 */
package com.fhcore.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean hasPermission(String permission, Context context) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNetworkAvailable(Context context) {
        // Wifi and every other connected type both count as available.
        return DeviceUtils.getNetworkType(context) != DeviceUtils.NETWORK_NONE;
    }
}
