/*
 * Keeps a map from a normalized account name or email to a device token, loaded from and written
 * back to a JSON file. The constructor reads the file once and keeps only string values of 64
 * lowercase hex characters; any read or parse error leaves the map empty. put and forget rewrite
 * the whole file after each change, and the file is deleted when no keys remain. Write errors are
 * swallowed, and lookups and changes are synchronized on the instance.
 */
package dalvonix.launcher.auth;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import dalvonix.launcher.util.Json;

/**
 * Ключи доверенных устройств в JSON-файле: {@code {нейм: token}}.
 * Ключ — 64 hex-символа.
 */
public final class DeviceKeys {

    private final Path file;
    /**
     * Several keys may map to the same token, because put stores a token under both the name and
     * the email.
     */
    private final Map<String, String> keys = new LinkedHashMap<>(); // name|email → token

    public DeviceKeys(Path file) {
        this.file = file;
        try {
            if (Files.isRegularFile(file)) {
                for (Map.Entry<String, Object> e :
                        Json.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))
                                .entrySet()) {
                    if (e.getValue() instanceof String && valid((String) e.getValue())) {
                        keys.put(e.getKey(), (String) e.getValue());
                    }
                }
            }
        } catch (Exception ignored) {
            // старт с пустым набором
        }
    }

    public static boolean valid(String token) {
        // Uppercase hex is rejected; the token must be exactly 64 characters from 0-9a-f.
        return token != null && token.matches("[0-9a-f]{64}");
    }

    private static String norm(String name) {
        // Trims and lowercases, so " Steve " and "steve" find the same entry; null maps to the
        // empty-string key.
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    public synchronized String get(String name) {
        return keys.get(norm(name));
    }

    /** Сохранить ключ; старые записи с тем же токеном уходят. */
    public synchronized void put(String name, String email, String token) {
        if (!valid(token)) {
            return;
        }
        // Every entry holding this token is removed first, so a token re-saved under a new name
        // leaves no stale aliases.
        keys.values().removeIf(token::equals);
        keys.put(norm(name), token);
        if (email != null) {
            keys.put(norm(email), token);
        }
        save();
    }

    /** Забыть ключ — следующий вход обойдётся без него. */
    public synchronized void forget(String token) {
        // The file is rewritten only when something was actually removed.
        if (token != null && keys.values().removeIf(token::equals)) {
            save();
        }
    }

    private void save() {
        try {
            // Creates the parent directory before writing; file.getParent() must not be null.
            Files.createDirectories(file.getParent());
            if (keys.isEmpty()) {
                Files.deleteIfExists(file);
            } else {
                Files.write(file, Json.write(new LinkedHashMap<String, Object>(keys))
                        .getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
            // ошибка записи не мешает работе
        }
    }
}
