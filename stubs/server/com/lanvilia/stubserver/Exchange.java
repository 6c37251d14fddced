/*
 * Part of the stand-in API server (see ApiServer): one HTTP request and its answer, with the small
 * JSON, cookie and path helpers the route handlers share (the older version's routes may use them too).
 */
package com.lanvilia.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Exchange {

    public final HttpExchange http;
    /** Upper-case HTTP method, e.g. "GET". */
    public final String method;
    /** The path without its leading '/' and without the query, e.g. "dreams/3/similar/". */
    public final String path;
    private final Map<String, String> mQuery = new HashMap<String, String>();
    private Matcher mMatcher;
    private String mBody;
    private boolean mAnswered;

    Exchange(HttpExchange http) {
        this.http = http;
        this.method = http.getRequestMethod().toUpperCase();
        String p = http.getRequestURI().getPath();
        this.path = p.startsWith("/") ? p.substring(1) : p;
        String q = http.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                mQuery.put(decode(key), decode(value));
            }
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** True when the method is the given one and the whole path matches regex; groups are kept for group(). */
    public boolean matches(String method, String regex) {
        if (!this.method.equals(method)) {
            return false;
        }
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches()) {
            return false;
        }
        mMatcher = m;
        return true;
    }

    public String group(int index) {
        return mMatcher.group(index);
    }

    public String query(String name) {
        return mQuery.get(name);
    }

    public String body() throws IOException {
        if (mBody == null) {
            InputStream in = http.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            mBody = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        return mBody;
    }

    /** The body as a JSON object, or null when it is empty or not an object. */
    public JsonObject json() throws IOException {
        JsonElement e = parse(body());
        return (e != null && e.isJsonObject()) ? e.getAsJsonObject() : null;
    }

    public String cookie(String name) {
        List<String> headers = http.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return null;
        }
        for (String header : headers) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name)) {
                    return part.substring(eq + 1).trim();
                }
            }
        }
        return null;
    }

    public void setCookie(String name, String value) {
        http.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/");
    }

    public boolean answered() {
        return mAnswered;
    }

    public void send(int status, JsonElement body) throws IOException {
        sendBytes(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Answers {"error_message": [message]}, the body IQIClient reads as IQIApiError. */
    public void error(int status, String... messages) throws IOException {
        JsonArray list = new JsonArray();
        for (String message : messages) {
            list.add(new JsonPrimitive(message));
        }
        JsonObject body = new JsonObject();
        body.add("error_message", list);
        send(status, body);
    }

    /** Status 204 (or a null body) sends no body at all. */
    public void sendBytes(int status, String contentType, byte[] data) throws IOException {
        mAnswered = true;
        if (status == 204 || data == null) {
            http.sendResponseHeaders(status, -1);
        } else {
            http.getResponseHeaders().set("Content-Type", contentType);
            http.sendResponseHeaders(status, data.length);
            OutputStream out = http.getResponseBody();
            out.write(data);
            out.close();
        }
        http.close();
    }

    // JSON helpers (Gson 2.2.4: no static JsonParser methods, no public deepCopy).

    /** Parses JSON text; null for empty or malformed text. */
    public static JsonElement parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new JsonParser().parse(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static JsonObject copy(JsonObject o) {
        return parse(o.toString()).getAsJsonObject();
    }

    public static JsonArray array(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement item : items) {
            a.add(item);
        }
        return a;
    }

    /** A string member, or null when it is missing, null or not a primitive. */
    public static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return (e != null && e.isJsonPrimitive()) ? e.getAsString() : null;
    }

    public static JsonObject obj(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return (e != null && e.isJsonObject()) ? e.getAsJsonObject() : null;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
