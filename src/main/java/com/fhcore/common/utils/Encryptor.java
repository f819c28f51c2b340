/*
 * Hashing helper that turns text into an MD5 hex string.
 */
package com.fhcore.common.utils;

import java.security.MessageDigest;

public final class Encryptor {

    private Encryptor() {
    }

    /** The MD5 of the text's UTF-8 bytes, as 32 lower-case hex digits. */
    public static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff maps the signed byte into 0 to 255, so -1 prints as ff; %02x
                // pads 10 to 0a.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // A missing algorithm or charset, or a NullPointerException from null text, surfaces
            // as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
