/*
 * Holds the identity passed to the game after sign-in, either received from the site or built
 * offline, and persists it as JSON between runs. save writes username, uuid and accessToken and
 * ignores I/O errors. load reads those fields back and returns null when the file is absent,
 * unreadable or missing a field. forget deletes the file.
 */
package dalvonix.launcher.auth;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import dalvonix.launcher.util.Json;

/** Данные входа, переданные от сайта (premium) либо собранные локально (offline). */
public final class Session {

    public final String username;
    public final String uuid;
    /** Токен доступа; для offline — "0". */
    public final String accessToken;
    public final boolean offline;
    /** Ключ доверия устройства, если сайт его выдал, иначе null. */
    public final String deviceToken;

    public Session(String username, String uuid, String accessToken, boolean offline) {
        // Sessions made through this constructor carry no device token.
        this(username, uuid, accessToken, offline, null);
    }

    public Session(String username, String uuid, String accessToken, boolean offline, String deviceToken) {
        this.username = username;
        this.uuid = uuid;
        this.accessToken = accessToken;
        this.offline = offline;
        this.deviceToken = deviceToken;
    }

    /** Сохранить сессию (без пароля). */
    public void save(Path file) {
        try {
            Map<String, Object> data = new LinkedHashMap<>();
            // The offline flag and deviceToken are not written, so load cannot restore them.
            data.put("username", username);
            data.put("uuid", uuid);
            data.put("accessToken", accessToken);
            Files.createDirectories(file.getParent());
            Files.write(file, Json.write(data).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // не смогли сохранить — вход всё равно прошёл
        }
    }

    public static Session load(Path file) {
        try {
            // A missing file, unparsable content and an absent field all give null instead of an
            // exception, so callers have a single "no saved session" case.
            if (!Files.isRegularFile(file)) {
                return null;
            }
            Map<String, Object> data = Json.parseObject(
                    new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            String username = Json.str(data, "username", null);
            String uuid = Json.str(data, "uuid", null);
            String accessToken = Json.str(data, "accessToken", null);
            if (username == null || uuid == null || accessToken == null) {
                return null;
            }
            // A loaded session is always created as non-offline and without a device token.
            return new Session(username, uuid, accessToken, false);
        } catch (Exception e) {
            return null;
        }
    }

    public static void forget(Path file) {
        try {
            // Errors while deleting are ignored.
            Files.deleteIfExists(file);
        } catch (Exception ignored) {
        }
    }

}
