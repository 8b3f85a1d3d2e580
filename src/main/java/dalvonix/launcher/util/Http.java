/*
 * Sends the launcher's GET and JSON POST requests and returns the status with the full body text.
 * Every request goes through open for timeouts and the User-Agent, then optionally gets a bearer
 * token, then read, which chooses the normal or error stream by status and always disconnects.
 * Because an HTTP error status still comes back as a Response, callers must check code themselves.
 * join builds request URLs from a base and a relative path.
 */
package dalvonix.launcher.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import dalvonix.launcher.LauncherConfig;

/** HTTP-запросы лаунчера: ответ с любым статусом читается целиком, IOException — только без ответа. */
public final class Http {

    /**
     * Milliseconds: 10 s to connect and 20 s for each blocking read, not for the whole response.
     */
    private static final int CONNECT_TIMEOUT = 10_000;
    private static final int READ_TIMEOUT = 20_000;

    public static final class Response {
        /**
         * HTTP status as sent by the server; 4xx and 5xx also arrive here instead of as an
         * exception.
         */
        public final int code;
        /**
         * Body decoded as UTF-8; an empty string when the server sent no body.
         */
        public final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private Http() {
    }

    /** Соединение с таймаутами; вызывающий сам читает ответ. */
    public static HttpURLConnection open(String url) throws IOException {
        // Only configures the connection; no network traffic happens until the caller reads or
        // writes.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(CONNECT_TIMEOUT);
        c.setReadTimeout(READ_TIMEOUT);
        c.setRequestProperty("User-Agent", "DalvoNix-Launcher/" + LauncherConfig.LAUNCHER_VERSION);
        return c;
    }

    public static Response get(String url) throws IOException {
        return get(url, null);
    }

    /**
     * A null or empty token sends no Authorization header.
     */
    public static Response get(String url, String token) throws IOException {
        HttpURLConnection c = open(url);
        auth(c, token);
        return read(c);
    }

    public static Response postJson(String url, String json) throws IOException {
        return postJson(url, json, null);
    }

    public static Response postJson(String url, String json, String token) throws IOException {
        HttpURLConnection c = open(url);
        auth(c, token);
        // All headers and the method are set before getOutputStream, because once that stream is
        // taken the connection is open and request properties can no longer change.
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        c.setRequestProperty("Accept", "application/json");
        // The JSON text is sent as UTF-8, matching the charset declared in Content-Type.
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        return read(c);
    }

    /** База + путь через ровно один «/»; каждый сегмент пути кодируется. */
    public static String join(String base, String path) {
        StringBuilder sb = new StringBuilder(base.replaceAll("/+$", ""));
        // Backslashes become separators and empty segments are skipped, so duplicate or leading
        // slashes never produce "//"; an empty path returns the trimmed base.
        for (String seg : path.replace('\\', '/').split("/")) {
            if (seg.isEmpty()) continue;
            try {
                // URLEncoder writes a space as "+"; a literal "+" in a segment was already encoded
                // as "%2B", so replacing "+" only touches spaces.
                sb.append('/').append(URLEncoder.encode(seg, "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }

    private static void auth(HttpURLConnection c, String token) {
        if (token != null && !token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
    }

    private static Response read(HttpURLConnection c) throws IOException {
        try {
            // Asking for the status sends the request; a failure to connect or get any answer
            // throws IOException here.
            int code = c.getResponseCode();
            // 4xx and 5xx bodies come from the error stream; the site puts its refusal there.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            // getErrorStream can be null when an error response has no body, which leaves the body
            // empty.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream s = in) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = s.read(buf)) > 0; ) out.write(buf, 0, n);
                }
            }
            return new Response(code, new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // Runs even when reading fails midway, so the connection is always released.
            c.disconnect();
        }
    }
}
