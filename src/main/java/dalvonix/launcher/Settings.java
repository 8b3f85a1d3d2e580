/*
 * Keeps the user's launcher preferences in public fields with built-in defaults, reads them from
 * settings.json in a given folder and writes them all back on save. Reading and writing never
 * throw: a missing or broken file yields defaults, and a failed write is dropped.
 */
package dalvonix.launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import dalvonix.launcher.util.Json;

/** Настройки пользователя (settings.json в папке данных лаунчера). */
public final class Settings {

    public String lastLogin = "";
    public String selectedServer = "";   // последний выбранный сервер
    public int ramMb = 4096;
    public int width = 1280, height = 720;
    public boolean fullscreen = false;
    public boolean autoConnect = true;   // сразу в выбранный сервер после запуска
    public boolean animations = true;
    public boolean rememberMe = true;
    public enum AfterLaunch { HIDE, CLOSE }  // после запуска игры: скрыть или закрыть лаунчер
    public AfterLaunch afterLaunch = AfterLaunch.HIDE;

    private final Path file;

    private Settings(Path file) {
        this.file = file;
    }

    public static Settings load(Path dir) {
        Settings s = new Settings(dir.resolve("settings.json"));
        try {
            if (Files.isRegularFile(s.file)) {
                // Each key falls back to the field's current default, so a file with only
                // {"ramMb": 2048} changes ramMb and keeps every other value; an error partway
                // through keeps the fields already read.
                Map m = Json.parseObject(new String(Files.readAllBytes(s.file), StandardCharsets.UTF_8));
                s.lastLogin = Json.str(m, "lastLogin", s.lastLogin);
                s.selectedServer = Json.str(m, "selectedServer", s.selectedServer);
                s.ramMb = (int) Json.num(m, "ramMb", s.ramMb);
                s.width = (int) Json.num(m, "width", s.width);
                s.height = (int) Json.num(m, "height", s.height);
                s.fullscreen = Json.bool(m, "fullscreen", s.fullscreen);
                s.autoConnect = Json.bool(m, "autoConnect", s.autoConnect);
                s.animations = Json.bool(m, "animations", s.animations);
                s.rememberMe = Json.bool(m, "rememberMe", s.rememberMe);
                // Only the exact text "CLOSE" selects CLOSE; "close", any other value or a missing
                // key all give HIDE.
                s.afterLaunch = "CLOSE".equals(Json.str(m, "afterLaunch", "HIDE"))
                        ? AfterLaunch.CLOSE : AfterLaunch.HIDE;
            }
        } catch (Exception ignored) {
        }
        return s;
    }

    public void save() {
        try {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("lastLogin", lastLogin);
            m.put("selectedServer", selectedServer);
            m.put("ramMb", ramMb);
            m.put("width", width);
            m.put("height", height);
            m.put("fullscreen", fullscreen);
            m.put("autoConnect", autoConnect);
            m.put("animations", animations);
            m.put("rememberMe", rememberMe);
            // Stored as the enum name, which is the form load compares against.
            m.put("afterLaunch", afterLaunch.name());
            // The data folder may not exist yet on the first save.
            Files.createDirectories(file.getParent());
            Files.write(file, Json.write(m).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }
}
