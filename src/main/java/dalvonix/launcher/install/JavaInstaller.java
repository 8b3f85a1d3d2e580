/*
 * Installs a portable JRE of a given major version into a folder and returns the path of its java
 * executable. ensure first asks installed whether the folder already has the marker file and a
 * binary. If not, and only on Windows, it queries the release API and streams the zip to a
 * .zip.part sibling while hashing it. It then checks the SHA-256, unpacks into a .tmp sibling
 * without the archive's top folder, writes the marker and moves the .tmp folder into place.
 * installed runs again at the end, so the same marker-and-binary test defines success before and
 * after an install.
 */
package dalvonix.launcher.install;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import dalvonix.launcher.util.Hashing;
import dalvonix.launcher.util.Http;
import dalvonix.launcher.util.Json;
import dalvonix.launcher.util.Log;

/**
 * Авто-скачивание и распаковка портативной Java (Temurin JRE) с Adoptium под текущую платформу.
 *
 * <p>Загрузка сверяется с SHA-256 из ответа Adoptium, пути внутри архива проверяются на
 * выход за пределы папки (zip-slip). Готовая папка помечается файлом-маркером с именем релиза.
 */
public final class JavaInstaller {
    /** Колбэк прогресса для UI сплэша: фаза + байтовый прогресс загрузки JRE. */
    public interface Progress {
        void status(String text);                 // напр. "Поиск Java 17…" / "Распаковка…"
        void download(long done, long total);     // total < 0, если сервер не сообщил размер
    }

    /** Metadata API: самый свежий релиз JRE под текущую ОС/архитектуру. */
    private static final String API =
            "https://api.adoptium.net/v3/assets/latest/%d/hotspot"
                    + "?architecture=%s&image_type=jre&os=%s&vendor=eclipse";
    /**
     * Written last into the unpacked tree and holding the release name; installed treats its
     * presence as a finished install.
     */
    private static final String MARKER = ".dalvonix-java";

    private JavaInstaller() {}

    static String os() {
        // Any name containing "win" maps to windows, then "mac" to mac; everything else, including
        // an empty property, falls back to linux.
        String o = System.getProperty("os.name", "").toLowerCase();
        return o.contains("win") ? "windows" : o.contains("mac") ? "mac" : "linux";
    }

    static String arch() {
        // Only aarch64 and arm64 count as ARM; any other value, such as amd64, is reported as x64.
        String a = System.getProperty("os.arch", "").toLowerCase();
        return (a.contains("aarch64") || a.contains("arm64")) ? "aarch64" : "x64";
    }

    /**
     * Готова ли Java в {@code dir} (на диске + маркер + исполняемый файл)?
     * @return путь к {@code java(w).exe}, либо {@code null}, если надо ставить.
     */
    public static Path installed(Path dir) {
        // The marker is checked first, so a half-unpacked folder counts as not installed even if a
        // java binary is already in it.
        if (!Files.isRegularFile(dir.resolve(MARKER))) return null;
        Path bin = dir.resolve("bin").resolve(os().equals("windows") ? "javaw.exe" : "java");
        // Some macOS layouts nest the runtime under Contents/Home, hence this second location.
        if (os().equals("mac") && !Files.isRegularFile(bin))
            bin = dir.resolve("Contents/Home/bin/java");
        return Files.isRegularFile(bin) ? bin : null;
    }

    /**
     * Гарантирует Java {@code javaMajor} в {@code dir}; при отсутствии качает с Adoptium.
     * @param progress колбэк для UI
     * @return путь к {@code java(w).exe}
     */
    public static Path ensure(int javaMajor, Path dir, Progress progress) throws IOException {
        Path have = installed(dir);
        // An existing install returns at once, so later launches make no network call.
        if (have != null) return have;
        if (!os().equals("windows"))
            throw new IOException("Автоустановка Java пока только для Windows. Установите Java "
                    + javaMajor + " (Temurin) и укажите её в game.java.");

        progress.status("Поиск Java " + javaMajor + "…");
        Http.Response meta = Http.get(String.format(API, javaMajor, arch(), os()));
        if (meta.code != 200)
            throw new IOException("Сервис Java (Adoptium) ответил HTTP " + meta.code);
        @SuppressWarnings("unchecked")
        List<Object> releases = (List<Object>) Json.parse(meta.body);
        if (releases.isEmpty())
            throw new IOException("Для этого компьютера нет сборки Java " + javaMajor);

        @SuppressWarnings("unchecked")
        Map<String, Object> release = (Map<String, Object>) releases.get(0);
        @SuppressWarnings("unchecked")
        Map<String, Object> pkg = (Map<String, Object>)
                ((Map<String, Object>) release.get("binary")).get("package");
        String url = Json.str(pkg, "link", null);
        String sha = Json.str(pkg, "checksum", null);
        String name = Json.str(release, "release_name", "java" + javaMajor);
        long size = Json.num(pkg, "size", -1L);
        // Only an https link ending in .zip with a checksum is accepted; anything else aborts
        // before a file is written.
        if (url == null || sha == null || !url.startsWith("https://") || !url.endsWith(".zip"))
            throw new IOException("Неожиданный ответ сервиса Java");

        Files.createDirectories(dir.getParent());
        // For dir java/17-temurin the download goes to java/17-temurin.zip.part beside it, so a
        // partial file never lands inside the install folder.
        Path zip = dir.resolveSibling(dir.getFileName() + ".zip.part");
        progress.status("Загрузка Java " + javaMajor + " (" + name + ")…");

        MessageDigest md = Hashing.sha256();
        HttpURLConnection c = Http.open(url);
        try {
            if (c.getResponseCode() != 200)
                throw new IOException("Загрузка Java: HTTP " + c.getResponseCode());
            // The API's size wins over Content-Length; if both are missing, total stays -1, the
            // Progress value for unknown size.
            long total = size > 0 ? size : c.getContentLengthLong();
            long done = 0;
            try (InputStream in = c.getInputStream(); OutputStream out = Files.newOutputStream(zip)) {
                byte[] buf = new byte[65536];
                int n;
                // Each chunk is written, hashed and reported in one pass, so the file is never
                // re-read for the checksum.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    md.update(buf, 0, n);
                    done += n;
                    progress.download(done, total);
                }
            }
        } finally { c.disconnect(); }

        // Hex digits are compared ignoring case; on mismatch the zip is deleted and nothing is
        // unpacked.
        if (!Hashing.hex(md.digest()).equalsIgnoreCase(sha)) {
            Files.deleteIfExists(zip);
            throw new IOException("Контрольная сумма Java не совпала; загрузка отменена");
        }

        // Распаковка во временную папку, затем перенос; верхняя папка архива отбрасывается.
        progress.status("Распаковка Java " + javaMajor + "…");
        Path tmp = dir.resolveSibling(dir.getFileName() + ".tmp");
        // Clears a .tmp folder left by an interrupted run so stale files cannot mix into the new
        // tree.
        deleteTree(tmp);
        Files.createDirectories(tmp);
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                String entryName = e.getName().replace('\\', '/');
                int slash = entryName.indexOf('/');
                // Drops the first path segment: top/bin/java becomes bin/java, while the top
                // folder itself and any file at archive root give an empty rel and are skipped.
                String rel = slash < 0 ? "" : entryName.substring(slash + 1);
                if (rel.isEmpty()) continue;                              // сама корневая папка
                // normalize collapses .. segments, so an entry like top/../../x lands outside tmp
                // and fails the check below.
                Path target = tmp.resolve(rel).normalize();
                if (!target.startsWith(tmp))
                    throw new IOException("Недопустимый путь в архиве Java: " + entryName);
                if (e.isDirectory()) Files.createDirectories(target);
                else {
                    Files.createDirectories(target.getParent());
                    // Copies only the current entry's bytes; REPLACE_EXISTING lets a repeated
                    // entry overwrite the earlier one.
                    Files.copy(zis, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Written after every entry, so a crash during unpacking leaves a tree that installed
        // rejects.
        Files.write(tmp.resolve(MARKER), (name + "\n").getBytes(StandardCharsets.UTF_8));
        // Files.move without REPLACE_EXISTING fails if the target exists, so the old install is
        // removed first.
        deleteTree(dir);
        Files.move(tmp, dir);
        Files.deleteIfExists(zip);

        Path java = installed(dir);
        // Fails if the archive did not put the executable at the expected depth under bin.
        if (java == null)
            throw new IOException("После распаковки Java не найдена в " + dir);
        Log.info("Java " + javaMajor + " установлена: " + name + " -> " + dir);
        return java;
    }

    /** Рекурсивное удаление дерева (no-op, если нет). */
    static void deleteTree(Path root) throws IOException {
        // walkFileTree would throw for a missing start path, so absence returns early.
        if (!Files.exists(root)) return;
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
                Files.delete(f); return FileVisitResult.CONTINUE;
            }
            // A directory is deleted here, after all its contents have been visited.
            @Override public FileVisitResult postVisitDirectory(Path d, IOException ex) throws IOException {
                Files.delete(d); return FileVisitResult.CONTINUE;
            }
        });
    }
}
