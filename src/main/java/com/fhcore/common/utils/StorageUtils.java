package com.fhcore.common.utils;

import com.fhcore.common.core.UiDispatcher;

import java.io.File;

public final class StorageUtils {

    private StorageUtils() {
    }

    /** The app's cache dir, ending in a separator. */
    public static String getCacheDirPath() {
        return UiDispatcher.getInstance().getContext().getCacheDir().getAbsolutePath() + File.separator;
    }
}
