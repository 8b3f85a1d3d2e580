/*
 * Test doubles for the launcher's network and settings. A Loopback instance is an HTTP server on a
 * free local port that answers each path with a preset status and body and records every request.
 * The static helpers set and clear -Ddalvonix.* properties, read and write files, make RSA keys
 * and detached signatures, and run a one-shot server-status socket. Answers are registered with on
 * before the code under test calls url, and requests or last are read afterwards.
 */
package dalvonix.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;

/** A small HTTP server on 127.0.0.1 for the tests: fixed answers per path, every request kept. */
public final class Loopback implements AutoCloseable {

    /** One request as received: method, path with query, Authorization header and body. */
    public static final class Request {
        /**
         * auth is null when the request had no Authorization header.
         */
        public final String method, path, auth, body;

        Request(String method, String path, String auth, String body) {
            this.method = method;
            this.path = path;
            this.auth = auth;
            this.body = body;
        }
    }

    private final HttpServer server;
    /**
     * Raw path to {Integer status, byte[] body}; concurrent because server threads read it while
     * the test adds answers.
     */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    /**
     * Guarded by synchronizing on the list itself, as the handler and last do.
     */
    public final List<Request> requests = new ArrayList<>();

    public Loopback() throws IOException {
        // Port 0 lets the system pick a free port, so parallel tests do not collide.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] in;
            // The request body is read fully before the answer is sent.
            try (InputStream s = ex.getRequestBody()) {
                in = readAll(s);
            }
            // Answers are looked up by path without the query, so "/a?x=1" gets the answer for
            // "/a"; the recorded request keeps the query.
            String path = ex.getRequestURI().getRawPath();
            synchronized (requests) {
                requests.add(new Request(ex.getRequestMethod(), ex.getRequestURI().toString(),
                        ex.getRequestHeaders().getFirst("Authorization"), new String(in, StandardCharsets.UTF_8)));
            }
            // Unknown paths get a 404 with a small JSON error body.
            Object[] a = answers.getOrDefault(path, new Object[]{404, "{\"ok\":false,\"error\":\"нет\"}".getBytes(StandardCharsets.UTF_8)});
            byte[] body = (byte[]) a[1];
            // Length -1 tells the server that no response body follows, which is how an empty
            // answer is sent.
            ex.sendResponseHeaders((Integer) a[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public Loopback on(String path, int code, String body) {
        // Registering a path again replaces its earlier answer.
        return on(path, code, body.getBytes(StandardCharsets.UTF_8));
    }

    public Loopback on(String path, int code, byte[] body) {
        answers.put(path, new Object[]{code, body});
        return this;
    }

    public String url(String path) {
        // The full address of a path on this server's chosen port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public Request last() {
        // The empty prefix matches every request, so this is simply the newest one.
        return last("");
    }

    /** The newest request whose path starts with the given one. */
    public Request last(String path) {
        // Scans from newest to oldest; null when nothing matches. The recorded path includes any
        // query.
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                if (requests.get(i).path.startsWith(path)) return requests.get(i);
            }
            return null;
        }
    }

    /** Clears every -Ddalvonix.* setting a test made. */
    public static void clearSettings() {
        for (String k : System.getProperties().stringPropertyNames()) {
            // Only keys with the dalvonix. prefix are removed; other system properties stay.
            if (k.startsWith("dalvonix.")) System.clearProperty(k);
        }
    }

    /** The launcher's settings with the given key/value pairs set as -Ddalvonix.&lt;key&gt;. */
    public static LauncherConfig config(String... pairs) throws IOException {
        // Arguments are key, value, key, value; the properties stay set until clearSettings runs.
        for (int i = 0; i < pairs.length; i += 2) System.setProperty("dalvonix." + pairs[i], pairs[i + 1]);
        return LauncherConfig.load();
    }

    public static void write(java.nio.file.Path p, String text) throws IOException {
        // Parent folders are created first, so a file deep in a fresh temporary folder can be
        // written at once.
        java.nio.file.Files.createDirectories(p.toAbsolutePath().getParent());
        java.nio.file.Files.write(p, text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(java.nio.file.Path p) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    public static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(s);
        return sb.toString();
    }

    /** A fresh RSA key pair; {@link #sign} makes the detached .sig body the launcher checks. */
    public static KeyPair keys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit key, generated anew on each call.
        g.initialize(2048);
        return g.generateKeyPair();
    }

    public static String publicKey(KeyPair k) {
        // X.509 encoding in Base64, the form Signatures.publicKey decodes.
        return Base64.getEncoder().encodeToString(k.getPublic().getEncoded());
    }

    public static String sign(KeyPair k, String text) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(k.getPrivate());
        s.update(text.getBytes(StandardCharsets.UTF_8));
        // The trailing newline mimics a .sig file; Signatures.verify trims it off.
        return Base64.getEncoder().encodeToString(s.sign()) + "\n";
    }

    /** Answers one status ping with the given JSON; with null it accepts and stays silent. */
    public static ServerSocket statusServer(String json) throws IOException {
        // Port 0 and a backlog of 5 on the loopback address; the server serves one connection
        // only.
        ServerSocket server = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try (java.net.Socket s = server.accept()) {
                java.io.DataInputStream in = new java.io.DataInputStream(s.getInputStream());
                java.io.DataOutputStream out = new java.io.DataOutputStream(s.getOutputStream());
                // Each incoming packet is read as one length byte then that many bytes, which
                // works only for packets under 128 bytes.
                in.readFully(new byte[in.read()]); // handshake
                in.readFully(new byte[in.read()]); // status request
                if (json == null) {
                    // With null the connection stays open and silent for 3 s, so a client's read
                    // timeout can be tested.
                    Thread.sleep(3000);
                    return;
                }
                byte[] body = json.getBytes(StandardCharsets.UTF_8);
                java.io.ByteArrayOutputStream packet = new java.io.ByteArrayOutputStream();
                packet.write(0);
                // The body length is always written as a two-byte VarInt: 300 gives 0xAC then
                // 0x02, which fits lengths below 16384.
                packet.write(body.length & 0x7f | 0x80);
                packet.write(body.length >>> 7);
                packet.write(body);
                // The whole packet, id 0 plus length plus JSON, is framed the same way.
                out.write(packet.size() & 0x7f | 0x80);
                out.write(packet.size() >>> 7);
                out.write(packet.toByteArray());
                byte[] ping = new byte[in.read()];
                in.readFully(ping);
                // The ping is echoed back unchanged with its one-byte length.
                out.write(ping.length);
                out.write(ping);
                out.flush();
            } catch (Exception ignored) {
            }
        });
        // A daemon thread so an unanswered server never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
        return server;
    }

    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Copies until end of stream; used both for request bodies and for class resources.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    @Override
    public void close() {
        // Stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
