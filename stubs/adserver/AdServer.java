/*
 * Stand-in for the ad server, which is an outside service and not part of this module. It answers
 * the SDK's real requests from campaigns.tsv beside it: campaigns of a slot (count, offset and
 * exclude ids honoured, no fill when nothing is left), a token per slot, the media files under
 * media/, and it records the events, impressions, play tracking, clicks and S2S reward requests it
 * receives, checking the S2S sign. Replies are Base64 of JSON, which ResponseDecoder undoes.
 *
 * Start: java stubs/adserver/AdServer.java [port]   (plain JDK, listens on 127.0.0.1)
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class AdServer {

    /** The key the SDK signs its S2S requests with. */
    static final String SIGN_KEY = "YOUR_SIGN_KEY";

    private final File dir;
    private final HttpServer server;
    private final List<String[]> campaigns = new ArrayList<String[]>();
    private final Map<String, Integer> tokens = new HashMap<String, Integer>();
    /** What was received, one line each: the path, then the query. Tests may lock it to stall replies. */
    public final List<String> received = new ArrayList<String>();

    public AdServer(File dir, int port) throws IOException {
        this.dir = dir;
        List<String> lines = Files.readAllLines(new File(dir, "campaigns.tsv").toPath(), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            if (!line.trim().isEmpty()) {
                campaigns.add(line.split("\t", -1));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The received lines whose path is the given one. */
    public List<String> received(String path) {
        List<String> result = new ArrayList<String>();
        synchronized (received) {
            for (String line : received) {
                if (line.startsWith(path + " ")) {
                    result.add(line);
                }
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parse(query);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String note = "";
        if (path.equals("/s2s")) {
            note = checkSign(params) ? " sign=ok" : " sign=bad";
        }
        synchronized (received) {
            received.add(path + " " + query + note);
        }
        try {
            if (path.equals("/campaigns")) {
                reply(exchange, 200, encode(campaigns(params, base)));
            } else if (path.equals("/s2s")) {
                reply(exchange, 200, encode(note.equals(" sign=ok") ? "{\"code\":0}" : "{\"code\":1,\"msg\":\"bad sign\"}"));
            } else if (path.equals("/click")) {
                exchange.getResponseHeaders().set("Location", "market://details?id=" + params.get("pkg"));
                reply(exchange, 302, new byte[0]);
            } else if (path.startsWith("/media/")) {
                File file = new File(dir, path.substring(1));
                if (file.isFile() && file.getParentFile().getName().equals("media")) {
                    reply(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    reply(exchange, 404, new byte[0]);
                }
            } else if (path.equals("/event") || path.equals("/imp") || path.equals("/track")) {
                reply(exchange, 200, new byte[0]);
            } else {
                reply(exchange, 404, new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    /** The slot's campaigns from the offset on, less the excluded ids, at most count of them. */
    private String campaigns(Map<String, String> params, String base) {
        String slot = params.get("slot_id");
        int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
        int count = Integer.parseInt(params.getOrDefault("count", "1"));
        String excludes = params.getOrDefault("exclude_ids", "[]").replaceAll("[\\[\\]\\s]", "");
        List<String> excluded = Arrays.asList(excludes.split(","));
        StringBuilder ads = new StringBuilder();
        int index = 0;
        int given = 0;
        for (String[] c : campaigns) {
            if (!c[0].equals(slot) || index++ < offset || excluded.contains(c[1]) || given == count) {
                continue;
            }
            given++;
            ads.append(ads.length() > 0 ? "," : "").append(String.format(
                "{\"id\":\"%s\",\"package_name\":\"%s\",\"title\":\"%s\",\"body\":\"%s\",\"cta\":\"%s\","
                + "\"rating\":%s,\"status\":%s,\"icon_url\":\"%s%s\",\"image_url\":\"%s%s\",\"video_url\":\"%s%s\","
                + "\"video_length\":%s,\"video_size\":%s,\"video_resolution\":\"%s\","
                + "\"impression_url\":\"%s/imp?id=%s\",\"video_tracking\":\"%s/track?id=%s&type=play\","
                + "\"click_url\":\"%s/click?id=%s&pkg=%s\"}",
                c[1], c[2], c[3], c[4], c[5], c[6], c[7], base, c[8], base, c[9], base, c[10], c[11], c[12], c[13],
                base, c[1], base, c[1], base, c[1], c[2]));
        }
        synchronized (tokens) {
            int n = tokens.merge(slot, 1, Integer::sum);
            return "{\"token\":\"t-" + slot + "-" + n + "\",\"token_ttl\":3600,\"ads\":[" + ads + "]}";
        }
    }

    /** The sign is the MD5 of the sorted key=value pairs but sign, joined by &, then the key. */
    static boolean checkSign(Map<String, String> params) {
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> p : new TreeMap<String, String>(params).entrySet()) {
            if (!p.getKey().equals("sign")) {
                signed.append(signed.length() > 0 ? "&" : "").append(p.getKey()).append("=").append(p.getValue());
            }
        }
        return md5(signed + SIGN_KEY).equals(params.get("sign"));
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static byte[] encode(String json) {
        return Base64.getEncoder().encode(json.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        AdServer server = new AdServer(new File("stubs/adserver"), port);
        System.out.println("ad server stand-in at " + server.getUrl());
    }
}
