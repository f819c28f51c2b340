package com.fhcore.common.utils;

import android.content.Context;

/**
 * Finds the SDK's resources by name in the host app's package, where they are merged.
 */
public final class ResourceHelper {

    private ResourceHelper() {
    }

    public static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
