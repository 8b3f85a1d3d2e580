/*
 * Builds and starts the game's JVM process from a manifest, a login session and user settings, and
 * helps locate its log and crash reports afterwards. buildCommand assembles JVM flags, optional
 * authlib-injector agent arguments, the classpath checked against files under gameDir, and game
 * arguments with ${name} placeholders filled from session and path values. The Java executable is
 * searched in a fixed order, ending with the running JVM only if it is 1.8. versionLess against
 * 1.20.5 decides between quick-play arguments and the older flag set. launch runs the command in
 * gameDir with all output merged into one log file.
 */
package dalvonix.launcher.game;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.Settings;
import dalvonix.launcher.auth.Session;
import dalvonix.launcher.update.Manifest;

public final class GameLauncher {

    private final LauncherConfig cfg;
    private final Path gameDir;
    private final Path assetsDir;
    private final Path java;
    /**
     * Never null; a null host from the constructor becomes "", which turns off auto-connect in
     * buildCommand.
     */
    private final String host;
    private final int port;

    public GameLauncher(LauncherConfig cfg, Path gameDir) {
        // Assets default to gameDir/assets, and a null Java path leaves javaExecutable to search
        // for one.
        this(cfg, gameDir, gameDir.resolve("assets"), null, cfg.serverHost, cfg.serverPort);
    }

    public GameLauncher(LauncherConfig cfg, Path gameDir, Path assetsDir, Path java,
                        String serverHost, int serverPort) {
        this.cfg = cfg;
        this.gameDir = gameDir;
        this.assetsDir = assetsDir;
        this.java = java;
        this.host = serverHost == null ? "" : serverHost;
        this.port = serverPort;
    }

    /**
     * Returns no arguments for offline sessions or when either the injector path or the Yggdrasil
     * URL is empty; otherwise adds only what the manifest's JVM arguments do not already provide,
     * so nothing is passed twice.
     */
    List<String> authArgs(Manifest m, Session s) throws IOException {
        List<String> out = new ArrayList<>();
        if (s.offline || cfg.injectorPath.isEmpty() || cfg.yggdrasilUrl.isEmpty()) return out;

        boolean hasAgent = false, hasUaOrProps = false;
        for (String a : m.jvmArgs) {
            if (a.startsWith("-javaagent:") && a.contains("authlib-injector")) hasAgent = true;
            if (a.startsWith("-Dhttp.agent=")) hasUaOrProps = true;
        }
        if (!hasAgent) {
            Path j = Paths.get(cfg.injectorPath);
            // A relative injector path is taken from the game directory, not from the launcher's
            // working directory.
            if (!j.isAbsolute()) j = gameDir.resolve(j);
            if (!Files.isRegularFile(j)) {
                throw new IOException("Не найден authlib-injector: " + j);
            }
            out.add("-javaagent:" + j.toAbsolutePath().normalize() + "=" + cfg.yggdrasilUrl);
        }
        if (!hasUaOrProps) out.add("-Dhttp.agent=DalvoNix-Launcher/" + LauncherConfig.LAUNCHER_VERSION);
        return out;
    }

    public List<String> buildCommand(Manifest m, Session s, Settings st) throws IOException {
        // Versions from 1.20.5 up are "modern": for example "1.7.10" gives 7 < 20, so it is
        // treated as legacy and gets the FML flags, --userProperties/--userType and
        // --server/--port.
        boolean modern = !versionLess(m.minecraftVersion, "1.20.5");

        Map<String, String> sub = new HashMap<>();
        sub.put("username", s.username);
        sub.put("uuid", s.uuid);
        sub.put("accessToken", s.accessToken);
        sub.put("gameDir", gameDir.toString());
        sub.put("assetsDir", assetsDir.toString());
        sub.put("assetIndex", m.assetIndex);
        sub.put("version", m.versionName);
        sub.put("nativesDir", gameDir.resolve(m.nativesDir).toString());

        List<String> cmd = new ArrayList<>();
        cmd.add(javaExecutable(m).toString());
        cmd.add("-Xms512M");
        cmd.add("-Xmx" + st.ramMb + "M");
        cmd.add("-Djava.library.path=" + sub.get("nativesDir"));
        if (!modern) {
            cmd.add("-Dfml.ignoreInvalidMinecraftCertificates=true");
            cmd.add("-Dfml.ignorePatchDiscrepancies=true");
        }

        // Placeholders are substituted before the check, so a manifest encoding argument is found
        // even if it is built from a variable; UTF-8 is added only when none is present.
        boolean hasEnc = false;
        for (String a : m.jvmArgs) {
            String v = subst(a, sub);
            if (v.equals("-Dfile.encoding") || v.startsWith("-Dfile.encoding=")) {
                hasEnc = true;
                break;
            }
        }
        if (!hasEnc) cmd.add("-Dfile.encoding=UTF-8");

        // Auth arguments come before the manifest's JVM arguments, which follow unchanged apart
        // from substitution.
        cmd.addAll(authArgs(m, s));

        for (String a : m.jvmArgs) cmd.add(subst(a, sub));

        cmd.add("-cp");
        // Throws if any classpath entry is missing, so no process is started with an incomplete
        // client.
        cmd.add(buildClasspath(m));
        cmd.add(m.mainClass);

        cmd.add("--username"); cmd.add(s.username);
        cmd.add("--version"); cmd.add(m.versionName);
        cmd.add("--gameDir"); cmd.add(sub.get("gameDir"));
        cmd.add("--assetsDir"); cmd.add(sub.get("assetsDir"));
        cmd.add("--assetIndex"); cmd.add(m.assetIndex);
        cmd.add("--uuid"); cmd.add(s.uuid);
        cmd.add("--accessToken"); cmd.add(s.accessToken);
        if (!modern) {
            cmd.add("--userProperties"); cmd.add("{}");
            cmd.add("--userType"); cmd.add(s.offline ? "legacy" : "mojang");
        }
        for (String a : m.gameArgs) cmd.add(subst(a, sub));
        if (st.fullscreen) {
            cmd.add("--fullscreen");
        } else {
            cmd.add("--width"); cmd.add(String.valueOf(st.width));
            cmd.add("--height"); cmd.add(String.valueOf(st.height));
        }
        // Auto-connect needs both the setting and a non-empty host; modern clients take one
        // host:port value, older ones take separate server and port flags.
        if (st.autoConnect && !host.isEmpty()) {
            if (modern) {
                cmd.add("--quickPlayMultiplayer");
                cmd.add(host + ":" + port);
            } else {
                cmd.add("--server"); cmd.add(host);
                cmd.add("--port"); cmd.add(String.valueOf(port));
            }
        }
        return cmd;
    }

    public Process launch(Manifest m, Session s, Settings st) throws IOException {
        List<String> cmd = buildCommand(m, s, st);
        // The logs directory must exist before output can be redirected into a file inside it.
        Files.createDirectories(gameDir.resolve("logs"));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(gameDir.toFile());
        // Standard error is merged into standard output, so a single log file holds both streams.
        pb.redirectErrorStream(true);
        pb.redirectOutput(logFile().toFile());
        return pb.start();
    }

    public Path logFile() {
        return gameDir.resolve("logs").resolve("launcher-game.log");
    }

    /**
     * Returns the most recently modified .txt report whose time is at or after sinceMs, or null
     * when there is no such file or no crash-reports directory; read errors end the scan and keep
     * whatever was found so far.
     */
    public Path crashReportSince(long sinceMs) {
        Path dir = gameDir.resolve("crash-reports");
        if (!Files.isDirectory(dir)) return null;
        Path best = null;
        long bestTime = sinceMs;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.txt")) {
            for (Path p : ds) {
                long t = Files.getLastModifiedTime(p).toMillis();
                // Using >= lets a report written in the same millisecond as sinceMs still count.
                if (t >= bestTime) {
                    bestTime = t;
                    best = p;
                }
            }
        } catch (IOException ignored) {
        }
        return best;
    }

    private String buildClasspath(Manifest m) throws IOException {
        StringBuilder sb = new StringBuilder();
        List<String> missing = new ArrayList<>();
        for (String rel : m.classpath) {
            // Manifest paths use '/' and are converted to the platform separator before resolving
            // against gameDir.
            Path p = gameDir.resolve(rel.replace('/', File.separatorChar));
            if (!Files.isRegularFile(p)) {
                missing.add(rel);
                continue;
            }
            if (sb.length() > 0) sb.append(File.pathSeparatorChar);
            sb.append(p);
        }
        if (!missing.isEmpty()) {
            throw new IOException(
                    "Не хватает файлов клиента (" + missing.size() + "), первый: " + missing.get(0));
        }
        return sb.toString();
    }

    /**
     * Search order: configured override (a directory means its bin/ subfolder), the path given to
     * the constructor, the Java bundled with the manifest for this OS, JAVA8_HOME, vendor folders
     * under Program Files on Windows, and finally the running JVM if its version starts with 1.8.
     */
    public Path javaExecutable(Manifest m) throws IOException {
        boolean win = cfg.isWindows();
        // On Windows javaw.exe is used, which starts without a console window.
        String name = win ? "javaw.exe" : "java";
        if (!cfg.javaOverride.isEmpty()) {
            Path o = Paths.get(cfg.javaOverride);
            if (Files.isDirectory(o)) o = o.resolve("bin").resolve(name);
            if (Files.isRegularFile(o)) return o;
            throw new IOException("game.java указывает на несуществующий файл: " + cfg.javaOverride);
        }
        if (this.java != null) return this.java;
        String rel = win ? m.javaWindows : m.javaOther;
        if (rel != null) {
            Path p = gameDir.resolve(rel.replace('/', File.separatorChar));
            if (Files.isRegularFile(p)) {
                // The bundled runtime is marked executable on non-Windows systems before it is
                // returned.
                if (!win) p.toFile().setExecutable(true);
                return p;
            }
        }
        String env = System.getenv("JAVA8_HOME");
        if (env != null) {
            Path p = Paths.get(env, "bin", name);
            if (Files.isRegularFile(p)) return p;
        }
        if (win) {
            for (String pf : new String[]{System.getenv("ProgramFiles"), System.getenv("ProgramFiles(x86)")}) {
                if (pf == null) continue;
                for (String sub : new String[]{"Eclipse Adoptium", "Java", "AdoptOpenJDK", "Zulu"}) {
                    Path found = findJava8(Paths.get(pf, sub), name);
                    if (found != null) return found;
                }
            }
        }
        Path own = Paths.get(System.getProperty("java.home"), "bin", name);
        if (System.getProperty("java.version", "").startsWith("1.8")) return own;
        throw new IOException("Не найдена Java 8 (нужна для Forge 1.7.10). "
                + "Установите Temurin 8 или задайте JAVA8_HOME.");
    }

    /**
     * Returns bin/<name> from the subfolder of base whose lowercased name looks like Java 8 and
     * sorts highest as a string, or null if none matches or base is not a directory.
     */
    private static Path findJava8(Path base, String name) {
        if (!Files.isDirectory(base)) return null;
        Path best = null;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(base)) {
            for (Path d : ds) {
                String fn = d.getFileName().toString().toLowerCase();
                boolean is8 = fn.startsWith("jdk-8") || fn.startsWith("jre-8")
                        || fn.startsWith("jdk1.8") || fn.startsWith("jre1.8")
                        || fn.contains("8.0.");
                Path java = d.resolve("bin").resolve(name);
                if (is8 && Files.isRegularFile(java)) {
                    // best sits at <dir>/bin/<name>, so two getParent() calls reach the folder
                    // name being compared; "jdk1.8.0_392" beats "jdk1.8.0_202" because '3' > '2'.
                    if (best == null || fn.compareTo(best.getParent().getParent().getFileName()
                            .toString().toLowerCase()) > 0)
                        best = java;
                }
            }
        } catch (IOException ignored) {
        }
        return best;
    }

    /**
     * Each ${key} is replaced literally by its value; placeholders without a matching key stay in
     * the string as they are.
     */
    private static String subst(String s, Map<String, String> vars) {
        String r = s;
        for (Map.Entry<String, String> e : vars.entrySet())
            r = r.replace("${" + e.getKey() + "}", e.getValue());
        return r;
    }

    /**
     * Compares dot-separated parts numerically, treating missing parts as 0, so "1.20" and
     * "1.20.0" are equal and neither is less.
     */
    public static boolean versionLess(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int va = i < x.length ? parse(x[i]) : 0, vb = i < y.length ? parse(y[i]) : 0;
            if (va != vb) return va < vb;
        }
        return false;
    }

    private static int parse(String s) {
        try {
            // Non-digits are stripped before parsing, e.g. "5-pre1" becomes 51; a part with no
            // digits becomes "" and yields 0.
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
