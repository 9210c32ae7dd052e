// Part of the stand-in for the app's backend and the Google Drive v3 API (test class path only):
// small HTTP helpers shared by RestApi and DriveApi (replies, bodies, query strings, multipart parts, ISO times).
package com.pelsarix.stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

class Http {

    static final Gson GSON = new Gson();

    /** Thrown by the handlers and the store; becomes an HTTP error with a {"reason"} body. */
    static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    static class Reply {
        final int code;
        final byte[] body;
        final String type;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    static Reply json(int code, Object value) {
        return new Reply(code, GSON.toJson(value).getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    static Reply empty(int code) {
        return new Reply(code, null, null);
    }

    static Reply bytes(byte[] data, String type) {
        return new Reply(200, data, type);
    }

    static void send(HttpExchange ex, Reply r) throws IOException {
        for (Map.Entry<String, String> h : r.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        if (r.body == null) {
            ex.sendResponseHeaders(r.code, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", r.type);
            // An empty but non-null body reaches sendResponseHeaders with length 0, which
            // HttpServer treats as a chunked reply of any length; only a null body sends no body
            // at all (-1).
            ex.sendResponseHeaders(r.code, r.body.length);
            OutputStream out = ex.getResponseBody();
            out.write(r.body);
        }
        ex.close();
    }

    /** The request body, unzipped when the client sent it gzip-encoded (the Google API client does). */
    static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        // Only a Content-Encoding of "gzip", in any case, is unzipped; a body with any other
        // encoding, such as deflate, is read as raw bytes.
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        return readAll(in);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** A JSON object body; an empty body gives an empty object. */
    static JsonObject object(byte[] body) {
        if (body == null || body.length == 0) return new JsonObject();
        JsonElement e = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
        if (!e.isJsonObject()) throw new ApiError(400, "invalidBody");
        return e.getAsJsonObject();
    }

    /**
     * A key given more than once keeps only its last value, and a pair with no "=" maps to an
     * empty string; "+" and %-escapes are decoded by URLDecoder as UTF-8.
     */
    static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(key), decode(value));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static class Part {
        String name;
        String filename;
        String type;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** The parts of a multipart/form-data body (as OkHttp's MultipartBody writes it). */
    static List<Part> multipart(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return parts;
        String boundary = contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headersEnd < 0 || next < 0) break;
            Part part = new Part();
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase(Locale.US);
                if (lower.startsWith("content-disposition:")) {
                    part.name = param(line, "name");
                    part.filename = param(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.type = line.substring(13).trim();
                }
            }
            part.data = Arrays.copyOfRange(body, headersEnd + 4, next - 2); // data ends with CRLF
            parts.add(part);
            pos = next;
        }
        return parts;
    }

    /**
     * Only quoted parameters are found, so an unquoted name=value in a Content-Disposition line
     * gives null.
     */
    private static String param(String header, String name) {
        String key = " " + name + "=\"";
        int i = header.indexOf(key);
        if (i < 0) i = header.indexOf(";" + key.substring(1));
        if (i < 0) return null;
        int start = header.indexOf('"', i) + 1;
        return header.substring(start, header.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** The app's time format: yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC. */
    static String iso(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    /** A LinkedHashMap from key, value pairs; null values are kept. */
    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }
}
