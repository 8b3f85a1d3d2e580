package dalvonix.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.util.Properties;

import dalvonix.launcher.util.Signatures;

/**
 * Настройки лаунчера из launcher.properties (внутри jar; можно положить рядом с jar или через
 * -Ddalvonix.config=путь — внешний файл перекрывает встроенный).
 */
public final class LauncherConfig {

    /**
     * Any auth.mode value other than "offline", in any letter case, selects SITE.
     */
    public enum AuthMode { SITE, OFFLINE }

    /** Версия сборки лаунчера. */
    public static final String LAUNCHER_VERSION = "2.5.0";

    /** Название проекта. */
    public final String projectName;
    public final AuthMode authMode;

    /** URL авторизации лаунчера на сайте; обязателен в режиме SITE. */
    public final String authUrl;
    /** URL обновления сессии. */
    public final String refreshUrl;
    /** URL кошелька; по умолчанию выводится из {@link #refreshUrl}. */
    public final String walletUrl;
    /** Адрес сайта и страницы регистрации/восстановления (по умолчанию — адрес сайта). */
    public final String siteUrl, registerUrl, recoverUrl;
    /** URL новостей сайта. */
    public final String newsUrl;
    public final String yggdrasilUrl;
    /** authlib-injector (путь к jar). */
    public final String injectorPath;

    /** true — авто-обновление: файлы качаются из репозитория ниже. false — берётся готовый launch.json. */
    public final boolean updateEnabled;
    public final String manifestUrl;
    public final String filesBaseUrl;
    public final String localLaunchJson;

    /**
     * Folder name under the home folder or APPDATA. On macOS one leading dot is dropped.
     */
    public final String gameDirName;
    public final String gameDirOverride;
    public final String javaOverride;
    public final String dataDirOverride;

    /** Имя сервера по умолчанию. */
    public final String serverName;
    public final String serverHost;
    public final int serverPort;
    /** Откуда загружены настройки: путь к внешнему файлу или встроенные. */
    public final String sourceDescription;

    /** URL каталога серверов. */
    public final String serversUrl;
    /** URL проверки обновлений лаунчера; по умолчанию выводится из {@link #serversUrl}. */
    public final String updateUrl;

    /** Путь к локальному каталогу серверов. */
    public final String serversFile;
    /** Мажорная версия Java для старых сборок. */
    public final int legacyJavaMajor;

    /** Публичный ключ для проверки подписи; пусто — ключ не задан. */
    public final String signPublicKey;

    /** Папка внешнего файла настроек; относительные пути считаются от неё. */
    private final Path baseDir;

    /**
     * Values are trimmed. A key that is present but blank stays empty and does not fall back to
     * its default. If server.port or game.javaMajor is not a number, Integer.parseInt throws here
     * and loading fails.
     */
    private LauncherConfig(Properties p, String sourceDescription, Path baseDir) {
        this.sourceDescription = sourceDescription;
        this.baseDir = baseDir;
        this.projectName = get(p, "project.name", "DalvoNix");

        this.authMode = "offline".equalsIgnoreCase(get(p, "auth.mode", "site"))
                ? AuthMode.OFFLINE : AuthMode.SITE;
        this.authUrl = get(p, "auth.url", "");
        this.refreshUrl = get(p, "auth.refreshUrl", "");
        this.siteUrl = get(p, "site.url", "");
        // Derived only when refreshUrl ends in "/auth/refresh", so "X/auth/refresh" becomes
        // "X/launcher". Otherwise it is empty.
        this.walletUrl = get(p, "auth.walletUrl", refreshUrl.endsWith("/auth/refresh")
                ? refreshUrl.substring(0, refreshUrl.length() - "/auth/refresh".length()) + "/launcher"
                : "");
        this.registerUrl = get(p, "site.registerUrl", siteUrl);
        this.recoverUrl = get(p, "site.recoverUrl", siteUrl);
        this.newsUrl = get(p, "news.url", "");
        this.yggdrasilUrl = get(p, "auth.yggdrasilUrl", "");
        this.injectorPath = resolve(baseDir, get(p, "auth.injector", ""));

        this.updateEnabled = Boolean.parseBoolean(get(p, "update.enabled", "true"));
        this.manifestUrl = get(p, "manifest.url", "");
        String base = get(p, "files.baseUrl", "");
        // Without files.baseUrl, files sit next to the manifest, so "X/manifest.json" gives
        // "X/files/". The "/" check stops a manifest URL with no slash from producing a bare
        // "files/".
        if (base.isEmpty() && manifestUrl.contains("/")) {
            base = manifestUrl.substring(0, manifestUrl.lastIndexOf('/') + 1) + "files/";
        }
        this.filesBaseUrl = base;
        this.localLaunchJson = resolve(baseDir, get(p, "local.launchJson", ""));

        this.gameDirName = get(p, "game.dirName", ".dalvonix");
        this.gameDirOverride = resolve(baseDir, get(p, "game.dir", ""));
        // game.java is kept as written and is not resolved against the config folder.
        this.javaOverride = get(p, "game.java", "");
        this.dataDirOverride = resolve(baseDir, get(p, "launcher.dataDir", ""));

        this.serverName = get(p, "server.name", projectName);
        this.serverHost = get(p, "server.host", "");
        this.serverPort = Integer.parseInt(get(p, "server.port", "25565"));
        this.serversUrl = get(p, "servers.url", "");
        // Only the file name is replaced and the slash is kept, so "X/servers.json" gives
        // "X/latest.json".
        this.updateUrl = get(p, "launcher.updateUrl", serversUrl.endsWith("/servers.json")
                ? serversUrl.substring(0, serversUrl.length() - "servers.json".length()) + "latest.json"
                : "");
        this.serversFile = resolve(baseDir, get(p, "servers.file", ""));
        this.legacyJavaMajor = Integer.parseInt(get(p, "game.javaMajor", "8"));
        this.signPublicKey = get(p, "sign.publicKey", "");

        // These checks run after every field is set. Either failure aborts loading with its
        // message.
        if (authMode == AuthMode.SITE && authUrl.isEmpty()) {
            throw new IllegalStateException("Не задан auth.url");
        }
        // With updates off, either a local launch.json or a local servers file is enough.
        if (!updateEnabled && localLaunchJson.isEmpty() && serversFile.isEmpty()) {
            throw new IllegalStateException("При update.enabled=false нужен local.launchJson");
        }
    }

    /** Относительный путь разрешается от папки внешнего конфига; абсолютный и пустой — как есть. */
    private static String resolve(Path base, String value) {
        // base is null when only the embedded file was read, so relative paths then stay relative.
        // For example, "game" with the config in "/opt/pd" becomes "/opt/pd/game".
        if (!value.isEmpty() && base != null && !Paths.get(value).isAbsolute()) {
            return base.resolve(value).normalize().toString();
        }
        return value;
    }

    private static String get(Properties p, String key, String def) {
        String v = p.getProperty(key);
        return v == null ? def : v.trim();
    }

    /** Встроенный launcher.properties, поверх него — внешний файл, поверх — системные свойства dalvonix.*. */
    public static LauncherConfig load() throws IOException {
        Properties props = new Properties();
        // Read through a UTF-8 reader because Properties.load on a raw stream decodes ISO-8859-1,
        // which would garble Cyrillic values.
        try (InputStream in = LauncherConfig.class.getResourceAsStream("/launcher.properties")) {
            if (in == null) throw new IOException("launcher.properties не найден внутри лаунчера");
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String source = "встроенные настройки";
        Path baseDir = null;
        Path ext = externalConfig();
        // If dalvonix.config names a missing file, loading silently falls back to the embedded
        // settings.
        if (ext != null && Files.isRegularFile(ext)) {
            Path extFile = ext.toAbsolutePath().normalize();
            baseDir = extFile.getParent();
            try (Reader r = Files.newBufferedReader(extFile, StandardCharsets.UTF_8)) {
                Properties user = new Properties();
                user.load(r);
                // putAll replaces embedded keys one by one. Keys absent from the external file
                // keep their embedded values.
                props.putAll(user);
            }
            source = extFile.toString();
        }
        // Переопределение ключей через -Ddalvonix.<ключ>=<значение>, кроме служебных dalvonix.config / dalvonix.gameDir.
        for (String name : System.getProperties().stringPropertyNames()) {
            // The prefix is stripped, so -Ddalvonix.server.port=25566 overrides server.port. This
            // layer wins over both files.
            if (name.startsWith("dalvonix.") && !name.equals("dalvonix.config") && !name.equals("dalvonix.gameDir")) {
                props.setProperty(name.substring("dalvonix.".length()), System.getProperty(name));
            }
        }
        return new LauncherConfig(props, source, baseDir);
    }

    private static Path externalConfig() {
        String explicit = System.getProperty("dalvonix.config");
        if (explicit != null) return Paths.get(explicit);
        try {
            // The code source is the jar when packaged and a class folder otherwise. Any failure
            // here just means there is no external file.
            File jar = new File(LauncherConfig.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (!jar.isFile()) return null; // запуск из classpath — брать только встроенный
            return jar.toPath().resolveSibling("launcher.properties");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when no key is configured, and callers must handle that.
     */
    public PublicKey signKey() {
        return signPublicKey.isEmpty() ? null : Signatures.publicKey(signPublicKey);
    }

    /** https всегда; http только к loopback. */
    public static boolean safeUrl(String url) {
        if (url.startsWith("https://")) return true;
        return url.startsWith("http://127.0.0.1:") || url.startsWith("http://127.0.0.1/")
                || url.startsWith("http://localhost:") || url.startsWith("http://localhost/");
    }

    public boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /** Корень лаунчера и всех его файлов на диске, по платформе. */
    public Path rootDir() {
        // dalvonix.root replaces the whole platform choice, and so also moves the default game and
        // data folders.
        String override = System.getProperty("dalvonix.root");
        if (override != null) {
            return Paths.get(override);
        }
        String os = System.getProperty("os.name", "").toLowerCase();
        String home = System.getProperty("user.home", ".");
        // If APPDATA is missing, the home folder is used.
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            return Paths.get(appData != null ? appData : home, gameDirName);
        }
        if (os.contains("mac")) {
            // Here ".dalvonix" becomes "dalvonix".
            return Paths.get(home, "Library", "Application Support", gameDirName.replaceFirst("^\\.", ""));
        }
        return Paths.get(home, gameDirName);
    }

    public Path gameDir() {
        return gameDirOverride.isEmpty() ? rootDir() : Paths.get(gameDirOverride);
    }

    public Path dataDir() {
        // The default data folder is "launcher" under the root. The log and the lock file are kept
        // there.
        return dataDirOverride.isEmpty() ? rootDir().resolve("launcher") : Paths.get(dataDirOverride);
    }
}
