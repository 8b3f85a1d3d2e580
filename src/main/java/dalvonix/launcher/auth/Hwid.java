/*
 * Derives a stable per-machine identifier. raw reads the platform id from a Windows registry
 * query, macOS ioreg output or a Linux machine-id file. get then trims and lowercases that id,
 * prefixes the salt and returns its SHA-256 as 64 hex characters. The result is computed once and
 * cached for the life of the process, including a null that means no id could be read. Any failure
 * while reading the id yields null rather than an exception.
 */
package dalvonix.launcher.auth;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Аппаратный идентификатор устройства: платформенный ID (Windows MachineGuid /
 * macOS IOPlatformUUID / Linux machine-id), обёрнутый солью и sha256.
 */
public final class Hwid {

    private static final String SALT = "DalvoNix-HWID-v1:";

    /**
     * cached is written before computed is set to true. Because both are volatile, a thread that
     * sees computed=true also sees the cached value.
     */
    private static volatile String cached;
    private static volatile boolean computed;

    private Hwid() {
    }

    /**
     * Детерминированный sha256 из 64 hex-символов; null — идентификатор недоступен.
     */
    public static String get() {
        // Double-checked locking: the outer check skips the lock after the first call, and the
        // inner check stops two racing threads from both running the external commands.
        if (!computed) {
            synchronized (Hwid.class) {
                if (!computed) {
                    String raw = raw();
                    cached = raw == null ? null
                            : sha256(SALT + raw.trim().toLowerCase(Locale.ROOT));
                    computed = true;
                }
            }
        }
        return cached;
    }

    private static String raw() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        try {
            // The OS is chosen by substring of the lowercased os.name. Anything matching neither
            // "win" nor "mac" falls through to the Linux machine-id files.
            if (os.contains("win")) {
                Matcher m = Pattern.compile("MachineGuid\\s+REG_SZ\\s+([0-9A-Fa-f-]{36})")
                        .matcher(run("reg", "query",
                                "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid"));
                // Only a 36-character GUID following "MachineGuid REG_SZ" is accepted; any other
                // output gives null.
                return m.find() ? m.group(1) : null;
            }
            if (os.contains("mac")) {
                Matcher m = Pattern.compile("\"IOPlatformUUID\"\\s*=\\s*\"([0-9A-Fa-f-]{36})\"")
                        .matcher(run("ioreg", "-rd1", "-c", "IOPlatformExpertDevice"));
                return m.find() ? m.group(1) : null;
            }
            // The two files are tried in order, and a file whose trimmed content is not exactly 32
            // hex digits is skipped.
            for (String path : new String[]{"/etc/machine-id", "/var/lib/dbus/machine-id"}) {
                if (Files.isRegularFile(Paths.get(path))) {
                    String id = new String(Files.readAllBytes(Paths.get(path)),
                            StandardCharsets.UTF_8).trim();
                    if (id.matches("[0-9a-fA-F]{32}")) {
                        return id;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String run(String... cmd) throws Exception {
        // stderr is merged into stdout, so a failing command's message simply fails to match the
        // caller's pattern.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (InputStream in = p.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Reading stops at end of stream or once 64 KiB have been collected.
            while ((n = in.read(buf)) > 0 && out.size() < 65536) {
                out.write(buf, 0, n);
            }
            // Waits at most five seconds for the process to exit and then destroys it; the
            // collected output is returned either way.
            if (!p.waitFor(5, TimeUnit.SECONDS)) {
                p.destroy();
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static String sha256(String input) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // A null here makes get cache null.
            return null;
        }
    }
}
