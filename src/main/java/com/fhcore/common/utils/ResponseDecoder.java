package com.fhcore.common.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The server sends its replies as Base64 of UTF-8 text.
 */
public final class ResponseDecoder {

    private ResponseDecoder() {
    }

    public static String decode(String data) {
        return new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
