/*
 * Sends login or token-refresh requests to the site as compact JSON and turns the JSON reply into
 * a Session, or builds an offline Session locally without any network call. login and refresh both
 * assemble a request body, add the hardware id through putHwid, and go through call. call maps
 * network failures, unparsable replies and refusals onto AuthException, with a transient flag and
 * an optional reason code. A successful reply must carry ok=true plus username, uuid and
 * accessToken, and a returned deviceToken is kept only if it passes DeviceKeys.valid.
 */
package dalvonix.launcher.auth;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import dalvonix.launcher.util.Http;
import dalvonix.launcher.util.Json;

/**
 * Клиент входа: ник и пароль на сайт → он возвращает username + uuid +
 * accessToken, игра стартует как премиум.
 * Пиратка — офлайн-UUID без сети.
 */
public final class AuthClient {

    /**
     * Reason codes the site may put in the reply's "code" field; callers compare them with
     * AuthException.is.
     */
    public static final String NEED_2FA = "need_2fa";
    public static final String NEED_VERIFY = "need_verify";
    public static final String BANNED = "banned";

    private final String authUrl;
    private final String refreshUrl;

    public AuthClient(String authUrl, String refreshUrl) {
        this.authUrl = authUrl;
        this.refreshUrl = refreshUrl;
    }

    /** Продлевается ли сессия на сайте. */
    public boolean canRefresh() {
        // A null or empty refreshUrl disables refresh, and refresh checks this before building any
        // request.
        return refreshUrl != null && !refreshUrl.isEmpty();
    }

    /**
     * Вход: ник/пароль + (опционально) код 2FA или ключ доверия устройства.
     * {@code deviceToken} — ключ устройства; {@code trustDevice} — запросить его у сайта.
     */
    public Session login(String login, String password, String code,
                         String deviceToken, boolean trustDevice,
                         String launcherVersion) throws AuthException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("login", login);
        body.put("password", password);
        // A non-empty 2FA code takes precedence, so the device token is then not sent at all.
        // "remember" is added only alongside a code. Without a code, the deviceToken is sent only
        // if it is exactly 64 lowercase hex characters.
        if (code != null && !code.isEmpty()) {
            body.put("code", code);
            if (trustDevice) {
                body.put("remember", true);
            }
        } else if (DeviceKeys.valid(deviceToken)) {
            body.put("deviceToken", deviceToken);
        }
        body.put("launcherVersion", launcherVersion);
        // When Hwid.get yields null, the hwid field is left out of the body.
        putHwid(body);
        return call(authUrl, body);
    }

    /** Продление сессии по accessToken (без пароля). */
    public Session refresh(String accessToken, String launcherVersion) throws AuthException {
        if (!canRefresh()) {
            throw new AuthException("Продление сессии не настроено");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("accessToken", accessToken);
        body.put("launcherVersion", launcherVersion);
        putHwid(body);
        return call(refreshUrl, body);
    }

    private static void putHwid(Map<String, Object> body) {
        String hwid = Hwid.get();
        if (hwid != null) {
            body.put("hwid", hwid);
        }
    }

    private static Session call(String url, Map<String, Object> body) throws AuthException {
        Http.Response res;
        try {
            res = Http.postJson(url, Json.writeCompact(body));
        } catch (IOException e) {
            // Network failures are marked transient so the caller can tell "site down" from a
            // refusal.
            throw new AuthException("Сайт недоступен. Проверьте интернет и попробуйте ещё раз.", true);
        }

        Map<String, Object> data;
        try {
            data = Json.parseObject(res.body);
        } catch (RuntimeException e) {
            // A reply that is not a JSON object counts as transient only for HTTP 5xx. For
            // example, a 502 HTML page gives transientError=true and a 404 page gives false.
            throw new AuthException("Сайт ответил некорректно (HTTP " + res.code + ")", res.code >= 500);
        }

        // A missing or false "ok" is a refusal. The site's "error" text is used if present, and
        // its "code" becomes the exception's reason.
        if (!Json.bool(data, "ok", false)) {
            throw new AuthException(Json.str(data, "error", "Ошибка входа (HTTP " + res.code + ")"),
                    res.code >= 500, Json.str(data, "code", null));
        }
        String username = Json.str(data, "username", null);
        String uuid = Json.str(data, "uuid", null);
        String accessToken = Json.str(data, "accessToken", null);
        if (username == null || uuid == null || accessToken == null) {
            throw new AuthException("Сайт не вернул username/uuid/accessToken");
        }
        String deviceToken = Json.str(data, "deviceToken", null);
        // The uuid is stored without dashes, so a 36-character dashed form becomes 32 characters.
        // A deviceToken that fails the format check is dropped as null.
        return new Session(username, uuid.replace("-", ""), accessToken, false,
                DeviceKeys.valid(deviceToken) ? deviceToken : null);
    }

    /** Офлайн-вход: ник из 3–16 знаков лат./цифр./_, UUID считается локально. */
    public static Session offline(String nick) throws AuthException {
        // A null nick throws NullPointerException here rather than AuthException.
        if (!nick.matches("[A-Za-z0-9_]{3,16}")) {
            throw new AuthException("Ник: 3–16 символов, латиница, цифры и _", false);
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5")
                    .digest(("OfflinePlayer:" + nick).getBytes(StandardCharsets.UTF_8));
            // Forces the version nibble of byte 6 to 3 and the top two bits of byte 8 to the RFC
            // 4122 variant, as for a name-based MD5 UUID.
            md5[6] = (byte) ((md5[6] & 0x0f) | 0x30); // UUID v3
            md5[8] = (byte) ((md5[8] & 0x3f) | 0x80);
            StringBuilder sb = new StringBuilder();
            for (byte b : md5) {
                // Masking with 0xff stops negative bytes from formatting sign-extended, so each
                // byte gives exactly two hex digits and the result is 32 characters without
                // dashes.
                sb.append(String.format("%02x", b & 0xff));
            }
            // Offline sessions use "0" as the access token and never carry a device token.
            return new Session(nick, sb.toString(), "0", true);
        } catch (Exception e) {
            throw new AuthException(e.getMessage(), false);
        }
    }

    /**
     * Carries whether the failure is worth retrying, together with the site's refusal code.
     */
    public static final class AuthException extends Exception {
        /** true — сайт недоступен / ошибка сервера, false — отказ на сайте. */
        public final boolean transientError;
        /** Код отказа сайта: need_2fa, need_verify, banned; иначе null. */
        public final String reason;

        public AuthException(String message) {
            this(message, false);
        }

        public AuthException(String message, boolean transientError) {
            this(message, transientError, null);
        }

        public AuthException(String message, boolean transientError, String reason) {
            super(message);
            this.transientError = transientError;
            this.reason = reason;
        }

        /**
         * Returns false when reason is null; code itself must not be null.
         */
        public boolean is(String code) {
            return code.equals(reason);
        }
    }
}
