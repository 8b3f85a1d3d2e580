/*
 * Holds one validated server record and derives from it whether it can start, its connect address
 * and the base URL for game files. Both constructors end in the full one, which checks the id
 * pattern, the allowed Java majors and the https rule, so an invalid record is never created.
 * fromJson maps JSON keys such as manifest and java onto that constructor with defaults. Info
 * carries the detail-panel texts with its own copy of the mod list.
 */
package dalvonix.launcher.servers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.util.Json;

/** Запись списка серверов: что скачать (manifest) и куда коннектиться (host:port). */
public final class ServerEntry {
    /** Состояние карточки в лаунчере. */
    public enum State { OPEN, SOON }

    /** Данные для детальной панели. */
    public static final class Info {
        /** Пустой блок. */
        public static final Info EMPTY = new Info("", "", "", Collections.emptyList(), "");

        /** Описание сервера. */
        public final String description;
        /** Краткая справка режима, напр. «Serene Seasons · Numismatics · Waystones». */
        public final String mode;
        /** Произвольная дата/режим вайпа, напр. «16.09.2026 · полный вайп». */
        public final String wipe;
        /** Моды; исходный порядок сохраняется. */
        public final List<String> mods;

        /**
         * A null banner becomes an empty string, and mods is copied before wrapping, so later
         * changes to the caller's list do not show here.
         */
        public Info(String description, String mode, String wipe, List<String> mods, String banner) {
            this.banner = banner == null ? "" : banner;
            this.description = description;
            this.mode = mode;
            this.wipe = wipe;
            this.mods = Collections.unmodifiableList(new ArrayList<>(mods));
        }

        /** Ссылка на баннер; пустая строка — баннера нет. */
        public final String banner;
    }

    public final String id;
    public final String name;
    public final String tagline;
    public final String version;
    public final String host;
    public final int port;
    public final String manifestUrl;   // манифест; пусто ⇒ локальный клиент
    public final String filesBaseUrl;  // явный корень файлов; пусто ⇒ каталог из manifestUrl
    public final int javaMajor;        // 8, 17, 21 или 25
    public final State state;
    public final String localGameDir;    // путь к уже готовой gameDir
    public final String localLaunchJson; // или путь к launch.json
    public final Info info;

    public ServerEntry(String id, String name, String tagline, String version,
                       String host, int port, String manifestUrl, String filesBaseUrl,
                       int javaMajor, State state, String localGameDir, String localLaunchJson) {
        // Fills info with Info.EMPTY, as for the entry built from launcher settings.
        this(id, name, tagline, version, host, port, manifestUrl, filesBaseUrl,
                javaMajor, state, localGameDir, localLaunchJson, Info.EMPTY);
    }

    public ServerEntry(String id, String name, String tagline, String version,
                       String host, int port, String manifestUrl, String filesBaseUrl,
                       int javaMajor, State state, String localGameDir, String localLaunchJson, Info info) {
        // One to 32 chars of lowercase letters, digits, _ or -, starting with a letter or digit:
        // my-server passes, My_Server and -x fail. Layout uses the id as a folder name.
        if (id == null || !id.matches("[a-z0-9][a-z0-9_-]{0,31}"))
            throw new IllegalArgumentException("Неверный id сервера: " + id);
        // Допустимы только эти версии Java.
        if (javaMajor != 8 && javaMajor != 17 && javaMajor != 21 && javaMajor != 25)
            throw new IllegalArgumentException("Сервер " + id + ": неизвестная версия Java " + javaMajor);
        this.id = id; this.name = name; this.tagline = tagline; this.version = version;
        this.host = host; this.port = port; this.manifestUrl = manifestUrl;
        this.filesBaseUrl = filesBaseUrl; this.javaMajor = javaMajor; this.state = state;
        this.localGameDir = localGameDir; this.localLaunchJson = localLaunchJson;
        // A null info becomes EMPTY, so readers need no null check.
        this.info = info == null ? Info.EMPTY : info;
        // Hash-манифест и файлы не принимаем по открытому HTTP: хэш от злоумышленника
        // на том же канале ничего не стоит.
        if (!manifestUrl.isEmpty() && !LauncherConfig.safeUrl(manifestUrl))
            throw new IllegalArgumentException("Сервер " + id + ": манифест только по https");
        if (!filesBaseUrl.isEmpty() && !LauncherConfig.safeUrl(filesBaseUrl))
            throw new IllegalArgumentException("Сервер " + id + ": файлы только по https");
    }

    static ServerEntry fromJson(Map<String, Object> m) {
        // A missing id arrives as null and is rejected; a missing port or java gives 25565 or 8;
        // state is SOON only for "soon" in any case.
        return new ServerEntry(
                Json.str(m, "id", null),
                Json.str(m, "name", "Сервер"),
                Json.str(m, "tagline", ""),
                Json.str(m, "version", ""),
                Json.str(m, "host", ""),
                (int) Json.num(m, "port", 25565L),
                Json.str(m, "manifest", ""),
                Json.str(m, "filesBaseUrl", ""),
                (int) Json.num(m, "java", 8L),
                "soon".equalsIgnoreCase(Json.str(m, "state", "open")) ? State.SOON : State.OPEN,
                Json.str(m, "localGameDir", ""),
                Json.str(m, "localLaunchJson", ""),
                new Info(
                        Json.str(m, "description", ""),
                        Json.str(m, "mode", ""),
                        Json.str(m, "wipe", ""),
                        Json.strList(m, "mods"),
                        Json.str(m, "banner", "")
                ));
    }

    /**
     * Needs an open card and something to launch, either a manifest or a local launch.json;
     * localGameDir alone is not enough.
     */
    public boolean playable() { return state == State.OPEN && (!manifestUrl.isEmpty() || !localLaunchJson.isEmpty()); }
    /**
     * Port 25565 is omitted: host h with 25565 gives h, with 25570 gives h:25570; an empty host
     * gives "".
     */
    public String address() { return host.isEmpty() ? "" : host + (port == 25565 ? "" : ":" + port); }
    public String filesBase() {
        if (!filesBaseUrl.isEmpty()) return filesBaseUrl;
        // Files sit beside the manifest: a/b/manifest.json gives a/b/ with the slash kept; no
        // slash, as in an empty URL, gives "".
        int slash = manifestUrl.lastIndexOf('/');
        return slash < 0 ? "" : manifestUrl.substring(0, slash + 1);
    }
}
