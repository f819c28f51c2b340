/*
 * Thin pass-through to android.util.Log at the info, debug and error levels, with no filtering of
 * its own.
 */
package com.fhcore.common.utils;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
