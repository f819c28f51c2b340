/*
 * Reads the screen width in pixels and the system navigation bar height from the display metrics
 * and framework resources.
 */
package com.fhcore.common.utils;

import android.content.Context;
import android.content.res.Resources;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** 0 when the system has no navigation bar height. */
    public static int getNavigationBarHeight(Context context) {
        Resources res = context.getResources();
        // Looked up by name at run time in the framework's own package rather than the app's.
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
