package com.fhcore.common.utils;

public final class HashUtils {

    private HashUtils() {
    }

    /** A file name for the URL. */
    public static String hash(String url) {
        return Encryptor.digest(url);
    }
}
