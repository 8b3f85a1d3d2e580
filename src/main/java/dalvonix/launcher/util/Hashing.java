/*
 * Computes SHA-1 and SHA-256 checksums of files as lowercase hex strings. Each public call builds
 * its own MessageDigest, so no digest state is shared between threads. The file is streamed
 * through the digest in fixed-size chunks and then turned into text by hex.
 */
package dalvonix.launcher.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Хэши файлов в нижнем hex; каждый вызов даёт новый MessageDigest (загрузка идёт в несколько потоков). */
public final class Hashing {

    private Hashing() {
    }

    /**
     * Returns a new, empty SHA-1 digest on every call, so callers may update it freely without
     * affecting others.
     */
    public static MessageDigest sha1() {
        return digest("SHA-1");
    }

    public static MessageDigest sha256() {
        return digest("SHA-256");
    }

    /**
     * Reads the whole file once, e.g. an empty file yields the 40-character SHA-1 of zero bytes.
     */
    public static String sha1(Path file) throws IOException {
        return hash(sha1(), file);
    }

    public static String sha256(Path file) throws IOException {
        return hash(sha256(), file);
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // The & 0xf masks undo sign extension: byte 0xA5 (-91) >> 4 is -6, and & 0xf gives 10, so
        // it prints "a5".
        for (byte b : bytes) sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        return sb.toString();
    }

    private static String hash(MessageDigest md, Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[65536];
            // Reads 64 KiB at a time, feeding only the n bytes actually read; the loop ends at end
            // of stream.
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
        }
        return hex(md.digest());
    }

    private static MessageDigest digest(String name) {
        try {
            // SHA-1 and SHA-256 are required of every Java platform, so the wrapped checked
            // exception is not expected here.
            return MessageDigest.getInstance(name);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
