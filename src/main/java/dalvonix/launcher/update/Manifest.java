package dalvonix.launcher.update;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.util.Json;

/**
 * Манифест сборки: файлы с sha256, classpath и параметры запуска.
 * {@link #parse} требует список файлов, {@link #fromLaunchJson} — нет.
 */
public final class Manifest {

    /** Файл сборки: относительный путь, длина, sha256, необязательный URL для скачивания. */
    public static final class FileEntry {
        public final String path;
        public final long size;
        public final String sha256;   // обязателен
        public final String url;      // необязателен, только https

        public FileEntry(String path, long size, String sha256) { this(path, size, sha256, null); }

        public FileEntry(String path, long size, String sha256, String url) {
            // One bad URL makes the whole manifest fail, because the constructor throws while
            // parsing.
            if (url != null && !LauncherConfig.safeUrl(url))
                throw new IllegalArgumentException("URL файла только по https");
            this.path = path;
            this.size = size;
            // Stored in lower case so the case of the hex in the manifest does not matter. A null
            // sha256 throws here.
            this.sha256 = sha256.toLowerCase();
            this.url = url;
        }
    }

    /** Версия сборки. */
    public final String version;
    /** Версия Minecraft. */
    public final String minecraftVersion;
    public final String mainClass;
    public final String assetIndex;
    public final String versionName;
    public final String nativesDir;
    /** Требуемая версия самого лаунчера; по умолчанию 1.0.0. */
    public final String minLauncherVersion;
    /** Актуальная версия лаунчера; null если не задана. */
    public final String latestLauncherVersion;
    /** Адрес для скачивания нового лаунчера; null если не задан. */
    public final String launcherUrl;

    /** Требуемая мажорная версия Java; 0 — не задано. */
    public final int javaMajor;
    /** URL индекса ассетов (только https); null — не задан. */
    public final String assetIndexUrl;
    /** sha1 индекса ассетов. */
    public final String assetIndexSha1;
    /** Файлы сборки хранятся по хешу: storage=sha256. */
    public final boolean contentAddressed;

    public final List<String> jvmArgs;
    public final List<String> gameArgs;
    /** Относительные пути jar-файлов classpath. */
    public final List<String> classpath;
    /** Папки сборки для синхронизации. */
    public final List<String> syncDirs;
    /** Пути, которые нельзя перезаписывать. */
    public final List<String> noOverwrite;
    public final List<FileEntry> files;

    @SuppressWarnings({"rawtypes", "unchecked"})
    private Manifest(Map<String, Object> root, boolean requireFiles) {
        this.version = Json.str(root, "version", "0");
        this.minecraftVersion = Json.str(root, "minecraftVersion", "1.7.10");
        this.mainClass = Json.str(root, "mainClass", "net.minecraft.launchwrapper.Launch");
        // Defaults to minecraftVersion, so that field must be assigned first.
        this.assetIndex = Json.str(root, "assetIndex", minecraftVersion);
        this.versionName = Json.str(root, "versionName", "1.7.10-Forge10.13.4.1614");
        this.nativesDir = Json.str(root, "nativesDir", "natives");
        this.minLauncherVersion = Json.str(root, "minLauncherVersion", "1.0.0");
        Object launcher = root.get("launcher");
        String lv = null;
        String lu = null;
        if (launcher instanceof Map) {
            Map m = (Map) launcher;
            lv = Json.str(m, "version", null);
            lu = Json.str(m, "url", null);
        }
        this.latestLauncherVersion = lv;
        this.launcherUrl = lu;
        Object java = root.get("java");
        String jw = null;
        String jo = null;
        if (java instanceof Map) {
            Map m = (Map) java;
            jw = Json.str(m, "windows", null);
            jo = Json.str(m, "other", null);
        }
        // These fields are declared at the end of the class but, being final, must be set in this
        // constructor.
        this.javaWindows = jw;
        this.javaOther = jo;
        this.javaMajor = (int) Json.num(root, "javaMajor", 0L);
        Object assets = root.get("assets");
        String aIndexUrl = null;
        String aIndexSha1 = null;
        if (assets instanceof Map) {
            Map m = (Map) assets;
            aIndexUrl = Json.str(m, "indexUrl", null);
            aIndexSha1 = Json.str(m, "indexSha1", null);
            // Checked only when "assets" is an object. Any other value leaves both fields null.
            if (aIndexUrl != null && !aIndexUrl.startsWith("https://"))
                throw new IllegalArgumentException("Индекс ресурсов только по https");
        }
        this.assetIndexUrl = aIndexUrl;
        this.assetIndexSha1 = aIndexSha1 == null ? null : aIndexSha1.toLowerCase();
        // An absent "storage" value, or any value other than "sha256", means the files are not
        // content-addressed.
        this.contentAddressed = "sha256".equals(Json.str(root, "storage", ""));
        this.jvmArgs = Json.strList(root, "jvmArgs");

        List<String> ga = Json.strList(root, "gameArgs");
        // по умолчанию — FML tweaker
        this.gameArgs = ga.isEmpty()
                ? Arrays.asList("--tweakClass", "cpw.mods.fml.common.launcher.FMLTweaker")
                : ga;

        List<String> cp = new ArrayList<String>();
        // Backslashes become forward slashes, so Windows-style entries resolve the same way.
        for (String c : Json.strList(root, "classpath")) cp.add(c.replace('\\', '/'));
        this.classpath = cp;

        this.syncDirs = Json.strList(root, "syncDirs");
        this.noOverwrite = Json.strList(root, "noOverwrite");

        this.files = new ArrayList<FileEntry>();
        // Every element is cast to Map, so a non-object element throws ClassCastException.
        for (Map f : (List<Map>) (List) Json.list(root, "files")) {
            String path = Json.str(f, "path", null);
            String sha = Json.str(f, "sha256", null);
            if (path == null || sha == null) throw new IllegalArgumentException("Запись файла без path/sha256");
            checkSafePath(path);
            // A size of -1 means the manifest gives no size.
            files.add(new FileEntry(path, Json.num(f, "size", -1L), sha, Json.str(f, "url", null)));
        }

        if (requireFiles && files.isEmpty())
            throw new IllegalArgumentException("В манифесте нет файлов");
        // Unlike files, classpath is required by both parse and fromLaunchJson.
        if (this.classpath.isEmpty())
            throw new IllegalArgumentException("В манифесте пуст classpath");
    }

    /** Полноценный разбор: требуются файлы. */
    public static Manifest parse(String json) {
        return new Manifest(Json.parseObject(json), true);
    }

    /** Разбор launch.json сборки: файлы не обязательны. */
    public static Manifest fromLaunchJson(String json) {
        return new Manifest(Json.parseObject(json), false);
    }

    public boolean hasFiles() { return !files.isEmpty(); }

    /** Защита от path traversal: пустые и абсолютные пути, «.» и «..» запрещены. */
    public static void checkSafePath(String path) {
        String p = path.replace('\\', '/');
        // The ':' check also rejects drive-qualified paths such as "C:x". Empty segments from
        // "a//b" are still accepted.
        if (p.startsWith("/") || p.contains(":") || p.isEmpty())
            throw new IllegalArgumentException("Недопустимый путь: " + path);
        for (String seg : p.split("/"))
            if (seg.equals("..") || seg.equals("."))
                throw new IllegalArgumentException("Недопустимый путь: " + path);
    }

    /** Путь матчит noOverwrite по границе сегмента. */
    public boolean isNoOverwrite(String relPath) {
        String p = relPath.replace('\\', '/');
        for (String nw : noOverwrite) {
            String n = nw.replace('\\', '/');
            // Matches whole segments only: "config" covers "config" and "config/a.cfg" but not
            // "configs/a.cfg".
            if (p.equals(n) || p.startsWith(n.endsWith("/") ? n : n + "/")) return true;
        }
        return false;
    }

    /** Путь к Java для Windows; null если не задан. */
    public final String javaWindows;
    /** Путь к Java для остальных систем; null если не задан. */
    public final String javaOther;
}
