/*
 * Encodes query values with URLEncoder and UTF-8.
 */
package com.fhcore.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class StringUtil {

    private StringUtil() {
    }

    /** URL-encodes the text for a query value; null gives "". */
    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        try {
            // URLEncoder uses form encoding, so a space becomes + and & becomes %26, which keeps
            // the value from splitting the query.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
