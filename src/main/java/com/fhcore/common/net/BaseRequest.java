/*
 * Runs one HTTP call on the calling thread. execute opens a connection to the subclass's URL and
 * applies 15-second connect and read timeouts, the cache flag, the method, the headers and an
 * optional body. It accepts only a 200 reply and passes the reply's UTF-8 text to parseResponse.
 * Subclasses supply the request details through the abstract hooks, and because execute is final
 * the order of these steps cannot change. readAll is a shared helper that drains and closes any
 * stream.
 */
package com.fhcore.common.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends the HTTP request that a subclass describes and hands the reply to its parseResponse.
 */
public abstract class BaseRequest {

    public static final int METHOD_GET = 1;
    public static final int METHOD_POST = 2;

    private static final int TIMEOUT = 15000;

    protected abstract int getMethod();

    protected abstract String buildUrl();

    protected abstract Map<String, String> getHeaders();

    protected abstract String buildParams();

    protected abstract byte[] getBody();

    protected abstract boolean isCacheable();

    protected abstract Object parseResponse(String response);

    /**
     * Runs on the calling thread.
     *
     * @return what parseResponse makes of the reply
     * @throws IOException when the server can't be reached or answers other than 200
     */
    public final Object execute() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(buildUrl()).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setUseCaches(isCacheable());
            // Any method value other than METHOD_POST, including METHOD_GET or an unknown number,
            // sends GET.
            conn.setRequestMethod(getMethod() == METHOD_POST ? "POST" : "GET");
            Map<String, String> headers = getHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // A null body writes nothing; when there is a body, setDoOutput must come before
            // getOutputStream, and the body is sent before the response code is read.
            byte[] body = getBody();
            if (body != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            // Reading the code sends the request if it has not been sent yet; any code other than
            // 200 becomes an IOException carrying that number.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("http " + code);
            }
            return parseResponse(new String(readAll(conn.getInputStream()), "UTF-8"));
        } finally {
            // Runs on every path, including when parseResponse or the read throws.
            conn.disconnect();
        }
    }

    /**
     * Reads in 8 KB chunks until end of stream and closes the stream even when a read fails, so
     * callers must not reuse it.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
