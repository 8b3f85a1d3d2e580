// Stand-in for the project's site and file server (not the real site): sign-in with two-factor,
// device tokens, bans and unverified e-mail, session renewal, the wallet (billing stand-in: every
// balance starts at 0, nothing here sets one), news, skin profiles, and the files under
// <work>/files with a detached SHA256withRSA ".sig" for any of them, made with a key created at
// start. HTTPS on a second port serves <work>/https (the asset index and objects).
// Usage: java StubSite <work folder> <stubs folder> <http port> <https port>

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import dalvonix.launcher.util.Json;

public final class StubSite {

    static Path work, stubs;
    static String base;
    static KeyPair signing;
    static final SecureRandom RANDOM = new SecureRandom();
    static final Map<String, String> accessTokens = new ConcurrentHashMap<>(); // token -> nick
    static final Map<String, String> deviceTokens = new ConcurrentHashMap<>(); // token -> nick
    static final Map<String, Long> balances = new ConcurrentHashMap<>();       // nick -> coins

    public static void main(String[] args) throws Exception {
        work = Paths.get(args[0]).toAbsolutePath();
        stubs = Paths.get(args[1]).toAbsolutePath();
        int httpPort = Integer.parseInt(args[2]);
        int httpsPort = Integer.parseInt(args[3]);
        base = "http://127.0.0.1:" + httpPort;

        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        signing = g.generateKeyPair();

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", StubSite::handle);
        http.start();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(work.resolve("tls.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", ex -> {
            byte[] file = file(work.resolve("https"), ex.getRequestURI().getPath());
            send(ex, file == null ? 404 : 200, file == null ? "нет файла".getBytes(StandardCharsets.UTF_8) : file);
        });
        https.start();

        Files.write(work.resolve("sign.pub"),
                Base64.getEncoder().encodeToString(signing.getPublic().getEncoded()).getBytes(StandardCharsets.US_ASCII));
        System.out.println("Site stand-in on " + base + ", HTTPS on port " + httpsPort);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (method.equals("POST") && path.equals("/api/launcher/login")) {
                answer(ex, login(body(ex)));
            } else if (method.equals("POST") && path.equals("/api/auth/refresh")) {
                answer(ex, refresh(body(ex)));
            } else if (path.equals("/api/launcher/wallet")) {
                answer(ex, wallet(bearer(ex)));
            } else if (method.equals("POST") && path.equals("/api/launcher/coins/transfer")) {
                answer(ex, transfer(bearer(ex), body(ex)));
            } else if (path.equals("/api/news")) {
                send(ex, 200, Files.readAllBytes(stubs.resolve("news.json")));
            } else if (path.startsWith("/yggdrasil/sessionserver/session/minecraft/profile/")) {
                answer(ex, profile(path.substring(path.lastIndexOf('/') + 1)));
            } else if (path.startsWith("/skins/") && path.endsWith(".png")) {
                send(ex, 200, skin(path.substring(7, path.length() - 4)));
            } else if (path.startsWith("/files/")) {
                boolean sig = path.endsWith(".sig");
                byte[] file = file(work.resolve("files"), (sig ? path.substring(0, path.length() - 4) : path).substring(6));
                if (file == null) send(ex, 404, "нет файла".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, sig ? sign(file) : file);
            } else {
                send(ex, 200, ("<html><body><h1>DalvoNix (stand-in)</h1><p>" + path + "</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer(ex, error(500, "Ошибка сервера", null));
        }
    }

    // ---- accounts ----

    /** The accounts of stubs/accounts.json, read anew so that edits apply at once. */
    static List<Object> accounts() throws IOException {
        return Json.list(Json.parseObject(new String(Files.readAllBytes(stubs.resolve("accounts.json")), StandardCharsets.UTF_8)), "accounts");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> account(String login) throws IOException {
        for (Object o : accounts()) {
            Map<String, Object> a = (Map<String, Object>) o;
            if (Json.str(a, "nick", "").equalsIgnoreCase(login) || Json.str(a, "email", "").equalsIgnoreCase(login)) return a;
        }
        return null;
    }

    static String uuid(String nick) {
        return UUID.nameUUIDFromBytes(("DalvoNix:" + nick).getBytes(StandardCharsets.UTF_8)).toString();
    }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    static Object[] login(Map<String, Object> req) throws IOException {
        Map<String, Object> a = account(Json.str(req, "login", ""));
        if (a == null || !Json.str(a, "password", "").equals(Json.str(req, "password", null))) {
            return error(401, "Неверный логин или пароль", null);
        }
        String nick = Json.str(a, "nick", "");
        String state = Json.str(a, "state", "plain");
        if (state.equals("banned")) return error(403, "Аккаунт заблокирован до 01.01.2027", "banned");
        if (state.equals("unverified")) return error(403, "Почта не подтверждена", "need_verify");
        String deviceToken = null;
        if (state.equals("2fa")) {
            String code = Json.str(req, "code", null);
            if (code == null) {
                if (!nick.equals(deviceTokens.get(Json.str(req, "deviceToken", "")))) {
                    return error(401, "Нужен код из приложения", "need_2fa");
                }
            } else if (!code.replace("-", "").equalsIgnoreCase(Json.str(a, "code", "").replace("-", ""))
                    && !code.replace("-", "").equalsIgnoreCase(Json.str(a, "backupCode", "").replace("-", ""))) {
                return error(401, "Неверный код", "need_2fa");
            } else if (Json.bool(req, "remember", false)) {
                deviceToken = token(32);
                deviceTokens.put(deviceToken, nick);
            }
        }
        return session(nick, deviceToken);
    }

    static Object[] session(String nick, String deviceToken) {
        String access = token(16);
        accessTokens.put(access, nick);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ok", true);
        out.put("username", nick);
        out.put("uuid", uuid(nick));
        out.put("accessToken", access);
        if (deviceToken != null) out.put("deviceToken", deviceToken);
        return new Object[]{200, out};
    }

    static Object[] refresh(Map<String, Object> req) {
        String nick = accessTokens.remove(Json.str(req, "accessToken", ""));
        return nick == null ? error(401, "Сессия истекла", "expired") : session(nick, null);
    }

    // ---- wallet ----

    @SuppressWarnings("unchecked")
    static List<Object> walletServers() throws IOException {
        List<Object> out = new java.util.ArrayList<>();
        Map<String, Object> list = Json.parseObject(new String(Files.readAllBytes(work.resolve("files/servers.json")), StandardCharsets.UTF_8));
        for (Object o : Json.list(list, "servers")) {
            Map<String, Object> s = (Map<String, Object>) o;
            if ("soon".equals(Json.str(s, "state", ""))) continue;
            Map<String, Object> w = new LinkedHashMap<>();
            w.put("id", Json.str(s, "id", ""));
            w.put("name", Json.str(s, "name", ""));
            out.add(w);
        }
        return out;
    }

    static Object[] wallet(String nick) throws IOException {
        if (nick == null) return error(401, "Войдите заново", null);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ok", true);
        out.put("balance", balances.getOrDefault(nick, 0L));
        out.put("rubies", 0);
        out.put("servers", walletServers());
        return new Object[]{200, out};
    }

    @SuppressWarnings("unchecked")
    static Object[] transfer(String nick, Map<String, Object> req) throws IOException {
        if (nick == null) return error(401, "Войдите заново", null);
        String server = Json.str(req, "server", "");
        boolean known = false;
        for (Object o : walletServers()) known |= server.equals(((Map<String, Object>) o).get("id"));
        if (!known) return error(404, "Сервер не найден", null);
        long amount = Json.num(req, "amount", 0);
        synchronized (balances) {
            long have = balances.getOrDefault(nick, 0L);
            if (amount <= 0 || amount > have) return error(400, "Недостаточно монет", null);
            balances.put(nick, have - amount);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("ok", true);
            out.put("balance", have - amount);
            return new Object[]{200, out};
        }
    }

    // ---- skins ----

    @SuppressWarnings("unchecked")
    static Object[] profile(String id) throws IOException {
        for (Object o : accounts()) {
            String nick = Json.str((Map<String, Object>) o, "nick", "");
            if (!uuid(nick).replace("-", "").equalsIgnoreCase(id.replace("-", ""))) continue;
            // Only the skin URL goes in, and the unsigned query is never read, so no signature is
            // added; Mojang's session server also puts timestamp, profileId and profileName in
            // this value and signs it when unsigned=false.
            String textures = "{\"textures\":{\"SKIN\":{\"url\":\"" + base + "/skins/" + nick + ".png\"}}}";
            Map<String, Object> prop = new LinkedHashMap<>();
            prop.put("name", "textures");
            prop.put("value", Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8)));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("id", id);
            out.put("name", nick);
            out.put("properties", java.util.Collections.singletonList(prop));
            return new Object[]{200, out};
        }
        return new Object[]{204, null};
    }

    /** A 64×64 skin: the face (8..15, 8..15) in colours taken from the nick. */
    static byte[] skin(String nick) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        int h = nick.hashCode();
        g.setColor(new Color(0x80 | (h & 0x7f), 0x60 | ((h >> 8) & 0x7f), 0x40 | ((h >> 16) & 0x7f)));
        g.fillRect(8, 8, 8, 8);
        g.setColor(new Color(h | 0x202020));
        g.fillRect(8, 8, 8, 2);
        g.setColor(Color.WHITE);
        g.fillRect(9, 12, 2, 1);
        g.fillRect(13, 12, 2, 1);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- plumbing ----

    static byte[] sign(byte[] data) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(signing.getPrivate());
        s.update(data);
        return Base64.getEncoder().encode(s.sign());
    }

    static byte[] file(Path root, String rel) throws IOException {
        Path p = root.resolve(rel.replaceFirst("^/+", "")).normalize();
        return p.startsWith(root) && Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
    }

    static Object[] error(int code, String message, String reason) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ok", false);
        out.put("error", message);
        if (reason != null) out.put("code", reason);
        return new Object[]{code, out};
    }

    static Map<String, Object> body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return Json.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? accessTokens.get(h.substring(7)) : null;
    }

    static void answer(HttpExchange ex, Object[] a) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, (Integer) a[0], a[1] == null ? new byte[0] : Json.writeCompact(a[1]).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
