package dalvonix.launcher.update;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.LongConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.game.GameLauncher;
import dalvonix.launcher.util.Hashing;
import dalvonix.launcher.util.Http;
import dalvonix.launcher.util.Json;
import dalvonix.launcher.util.Log;
import dalvonix.launcher.util.Signatures;

/** Self-update of the launcher when run from the exe: checks latest.json, downloads the jar, hands off to it. */
public final class SelfUpdate {
    /** launcher-&lt;version&gt;.jar naming */
    private static final Pattern JAR = Pattern.compile("launcher-(\\d+(?:\\.\\d+)*)\\.jar");
    /** Sentinel passed via -Ddalvonix.handoff: "this launch is already a child". Holds the parent's version. */
    private static final String HANDOFF = "dalvonix.handoff";
    /**
     * The argument list that start() appends after the jar path, so a handed-off child gets the
     * same arguments as this launch.
     */
    private static String[] launchArgs = new String[0];

    public static final class Release {
        public final String version;
        public final String url;
        public final String sha256;
        public final long size;

        Release(String version, String url, String sha256, long size) {
            this.version = version;
            this.url = url;
            this.sha256 = sha256;
            this.size = size;
        }
    }

    private SelfUpdate() {
    }

    /**
     * True only when the dalvonix.exe property is set and non-empty. start() forwards that
     * property, so a handed-off child also counts as launched from the exe.
     */
    public static boolean fromExe() {
        return !System.getProperty("dalvonix.exe", "").isEmpty();
    }

    private static Path dir(LauncherConfig config) {
        return config.dataDir().resolve("launcher-updates");
    }

    /**
     * Called at the start of main(). When started from the exe, launches the newest verified
     * downloaded jar; otherwise, or in an already handed-off launch, deletes the stale jars.
     *
     * @return true → the main process must exit, the work is handled by the child
     */
    public static boolean handoff(LauncherConfig config, String[] args) {
        // A copy, so the arguments forwarded to a child do not depend on later changes to the
        // caller's array.
        launchArgs = args.clone();
        // start() always sets the handoff property on the child, so the child takes this branch
        // and never hands off again. Without the check the launches would chain endlessly.
        if (!fromExe() || System.getProperty(HANDOFF) != null) {
            cleanup(config); // handoff done or mode switch — clean up
            return false;
        }
        Path best = newest(config);
        if (best == null) {
            cleanup(config);
            return false; // nothing to update to — the current exe's own UI runs
        }
        try {
            start(best);
            return true;
        } catch (IOException e) {
            Log.error("Самообновление: не удалось запустить " + best, e);
            return false;
        }
    }

    /** The newest downloaded jar newer than the running version whose hash matches its .sha256 file. */
    private static Path newest(LauncherConfig config) {
        Path best = null;
        // Starts at the same version string that start() passes as the handoff value. Only
        // strictly newer jars qualify, and the highest verified one wins.
        String bestVer = LauncherConfig.LAUNCHER_VERSION;
        for (Path jar : list(config)) {
            String v = version(jar);
            // Strict comparison: a jar equal to the current best is skipped, so with two equal
            // versions the one listed first is kept.
            if (GameLauncher.versionLess(bestVer, v)) {
                // launch only after hash verification — no one runs an unchecked one-click file
                try {
                    // For example, launcher-2.6.jar is checked against launcher-2.6.jar.sha256.
                    Path shaFile = jar.resolveSibling(jar.getFileName() + ".sha256");
                    String sha = new String(Files.readAllBytes(shaFile), StandardCharsets.US_ASCII).trim();
                    if (!Hashing.sha256(jar).equals(sha)) {
                        // A mismatch only drops this jar; an older verified candidate can still be
                        // chosen.
                        continue;
                    }
                } catch (IOException e) {
                    // A missing or unreadable hash file counts as unverified.
                    continue;
                }
                best = jar;
                bestVer = v;
            }
        }
        return best;
    }

    /** Deletes downloads not newer than the running version; a handed-off launch keeps the jar of its own version. */
    private static void cleanup(LauncherConfig config) {
        boolean handoff = System.getProperty(HANDOFF) != null;
        for (Path jar : list(config)) {
            String v = version(jar);
            // Newer jars are kept for a later launch. The child also keeps the jar of its own
            // version because it runs from it.
            if (GameLauncher.versionLess(LauncherConfig.LAUNCHER_VERSION, v)
                    || (handoff && v.equals(LauncherConfig.LAUNCHER_VERSION))) {
                continue; // the running or a newer jar — leave it
            }
            try {
                // The hash file goes first. If deleting the jar then fails, newest() finds no
                // .sha256 for it and never launches it.
                Files.deleteIfExists(jar.resolveSibling(jar.getFileName() + ".sha256"));
                Files.deleteIfExists(jar);
            } catch (IOException ignored) {
            }
        }
    }

    private static List<Path> list(LauncherConfig config) {
        List<Path> out = new ArrayList<>();
        Path d = dir(config);
        if (!Files.isDirectory(d)) {
            return out;
        }
        // The glob is a cheap prefilter. The regex then requires a purely numeric dotted version,
        // so names like launcher-x.jar are left out.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(d, "launcher-*.jar")) {
            for (Path p : ds) {
                if (JAR.matcher(p.getFileName().toString()).matches()) {
                    out.add(p);
                }
            }
        } catch (IOException ignored) {
        }
        return out;
    }

    private static String version(Path jar) {
        Matcher m = JAR.matcher(jar.getFileName().toString());
        // The "0" fallback never applies to paths from list(), which are already filtered by the
        // same pattern.
        return m.matches() ? m.group(1) : "0";
    }

    @SuppressWarnings("unchecked")
    public static Release check(LauncherConfig config) {
        // Outside the exe no check is made, and check() returns null just as it does for "no
        // update".
        if (config.updateUrl.isEmpty() || !fromExe()) {
            return null;
        }
        PublicKey key = config.signKey();
        // Without a signing key an update is never offered.
        if (key == null || !LauncherConfig.safeUrl(config.updateUrl)) {
            return null;
        }
        try {
            Http.Response latest = Http.get(config.updateUrl);
            if (latest.code != 200) {
                return null;
            }
            Http.Response sig = Http.get(config.updateUrl + ".sig");
            // The signature covers the UTF-8 bytes of the manifest body exactly as received.
            if (sig.code != 200
                    || !Signatures.verify(key, latest.body.getBytes(StandardCharsets.UTF_8), sig.body.trim())) {
                Log.info("Самообновление: подпись latest.json не прошла проверку");
                return null; // an unsigned update manifest is not an update
            }
            Map<String, Object> m = Json.parseObject(latest.body);
            String version = Json.str(m, "version", "");
            // The version becomes part of the file name in download(). Digits and dots keep it a
            // plain name that matches JAR, so list() will find the jar.
            if (!version.matches("\\d+(\\.\\d+)*")
                    || !GameLauncher.versionLess(LauncherConfig.LAUNCHER_VERSION, version)) {
                return null;
            }
            Object jar = m.get("jar");
            if (!(jar instanceof Map)) {
                return null;
            }
            Map<String, Object> j = (Map<String, Object>) jar;
            String url = Json.str(j, "url", "");
            String sha = Json.str(j, "sha256", "").toLowerCase();
            if (!LauncherConfig.safeUrl(url) || !sha.matches("[0-9a-f]{64}")) {
                return null;
            }
            // A missing size gives -1, and download() then skips the length check.
            return new Release(version, url, sha, Json.num(j, "size", -1L));
        } catch (Exception e) {
            Log.info("Самообновление: проверка не удалась: " + e.getMessage());
            return null;
        }
    }

    /**
     * Download with hash verification. "jar.part" + rename, like the file updater.
     *
     * @return path to the ready jar in the store
     */
    public static Path download(LauncherConfig config, Release rel, LongConsumer progress) throws IOException {
        Path d = dir(config);
        Files.createDirectories(d);
        Path dst = d.resolve("launcher-" + rel.version + ".jar");
        // The .part name does not match the launcher-*.jar glob, so an unfinished download is
        // never listed, launched or cleaned up as a jar.
        Path tmp = d.resolve("launcher-" + rel.version + ".jar.part");
        MessageDigest md = Hashing.sha256();
        long done = 0;
        HttpURLConnection c = Http.open(rel.url);
        c.setReadTimeout(60_000);
        try {
            if (c.getResponseCode() != 200) {
                throw new IOException("файл обновления: HTTP " + c.getResponseCode());
            }
            try (InputStream in = c.getInputStream();
                 OutputStream out = Files.newOutputStream(tmp)) {
                byte[] buf = new byte[65_536];
                // read() returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    md.update(buf, 0, n);
                    done += n;
                    // The progress callback receives the cumulative byte count, not the chunk
                    // size.
                    progress.accept(done);
                }
            }
        } catch (IOException e) {
            // Also covers a non-200 status; deleteIfExists tolerates a .part that was never
            // created.
            Files.deleteIfExists(tmp);
            throw e;
        } finally {
            c.disconnect();
        }
        String sha = Hashing.hex(md.digest());
        // The length is checked only when the manifest gave a positive size.
        if (!sha.equals(rel.sha256) || (rel.size > 0 && done != rel.size)) {
            Files.deleteIfExists(tmp);
            throw new IOException("скачанный файл не совпал с опубликованным");
        }
        // The expected hash is stored next to the jar; newest() checks the jar against it before launching.
        Files.write(d.resolve(dst.getFileName() + ".sha256"), sha.getBytes(StandardCharsets.US_ASCII));
        // The hash file is written before the move, so a jar visible in the store always has its
        // .sha256 beside it. REPLACE_EXISTING lets a re-download of the same version overwrite the
        // jar.
        Files.move(tmp, dst, StandardCopyOption.REPLACE_EXISTING);
        Log.info("Самообновление: скачана версия " + rel.version);
        return dst;
    }

    /** Relaunch after download (the handoff/exit side is handled by the caller). */
    public static void restart(Path jar) throws IOException {
        // Only starts the jar; the caller is responsible for exiting this process.
        start(jar);
    }

    private static void start(Path jar) throws IOException {
        String bin = System.getProperty("java.home") + File.separator + "bin" + File.separator;
        // javaw, like the launcher itself: no console window.
        String java = new File(bin + "javaw.exe").isFile() ? bin + "javaw.exe" : bin + "java";
        List<String> cmd = new ArrayList<>();
        cmd.add(java);
        // Forwards every dalvonix.* property except the handoff marker, which is replaced below.
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("dalvonix.") && !key.equals(HANDOFF)) {
                cmd.add("-D" + key + "=" + System.getProperty(key));
            }
        }
        cmd.add("-D" + HANDOFF + "=" + LauncherConfig.LAUNCHER_VERSION);
        cmd.add("-jar");
        cmd.add(jar.toString());
        // Launcher arguments go after -jar and the path so the child's main() receives them.
        for (String a : launchArgs) {
            cmd.add(a);
        }
        // From the exe's folder — so the launcher data is picked up where the .exe lives.
        String exe = System.getProperty("dalvonix.exe", "");
        // Without an exe path the child inherits the current directory.
        File dir = exe.isEmpty() ? new File(".") : Paths.get(exe).toAbsolutePath().getParent().toFile();
        new ProcessBuilder(cmd).directory(dir).start();
        Log.info("Самообновление: запущена " + jar.getFileName());
    }
}
