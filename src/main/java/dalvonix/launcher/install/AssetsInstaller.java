/*
 * Brings the Minecraft asset store up to date: it fetches and checks the asset index, lists
 * objects whose files are missing or have the wrong size, and downloads them in parallel. Each
 * object lives under objects/<first two hash chars>/<hash> and is verified against its SHA-1
 * before being moved into place. Progress is reported as bytes summed across all worker threads,
 * and bytes from failed attempts are taken back out of that sum.
 */
package dalvonix.launcher.install;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import dalvonix.launcher.util.Hashing;
import dalvonix.launcher.util.Http;
import dalvonix.launcher.util.Json;

public final class AssetsInstaller {
    private AssetsInstaller() {
    }

    /** Хранилище объектов; -Ddalvonix.assetsUrl подменяет адрес (например, на локальный). */
    private static final String OBJECTS = System.getProperty("dalvonix.assetsUrl", "https://resources.download.minecraft.net/");
    private static final int THREADS = 8;
    private static final int RETRIES = 3;

    public static void ensure(Path assetsDir, String indexName, String indexUrl,
                              String indexSha1, JavaInstaller.Progress p) throws IOException, InterruptedException {
        // The index name becomes part of a file path, so only short names made of letters, digits,
        // dots, underscores and hyphens are accepted.
        if (!indexName.matches("[A-Za-z0-9._-]{1,32}")) {
            throw new IOException("Неверное имя индекса ресурсов: " + indexName);
        }
        Path indexFile = assetsDir.resolve("indexes").resolve(indexName + ".json");
        // The index is downloaded again if it is missing or, when a SHA-1 is given, if its
        // contents no longer match it.
        if (!Files.isRegularFile(indexFile)
                || (indexSha1 != null && !indexSha1.equals(Hashing.sha1(indexFile)))) {
            p.status("Загрузка списка ресурсов Minecraft…");
            download(indexUrl, indexFile, indexSha1, null);
        }
        Object objects = Json.parseObject(
                new String(Files.readAllBytes(indexFile), StandardCharsets.UTF_8)).get("objects");
        if (objects == null) throw new IOException("В индексе ресурсов нет objects");

        // List what is missing or corrupted first, so progress can be reported as bytes.
        p.status("Проверка ресурсов Minecraft…");
        List<String[]> todo = new ArrayList<>(); // {hash, size}
        long totalBytes = 0;
        for (Object v : ((Map<?, ?>) objects).values()) {
            Map<?, ?> o = (Map<?, ?>) v;
            String hash = Json.str(o, "hash", "");
            long size = Json.num(o, "size", -1L);
            if (!hash.matches("[0-9a-f]{40}")) throw new IOException("Неверный хэш в индексе ресурсов");
            Path obj = assetsDir.resolve("objects").resolve(hash.substring(0, 2)).resolve(hash);
            // An existing object counts as present if its size matches, or if the index gives no
            // size (recorded as -1).
            if (Files.isRegularFile(obj) && (size < 0 || Files.size(obj) == size)) continue;
            todo.add(new String[]{hash, String.valueOf(size)});
            // Objects with an unknown size add nothing to the total shown for progress.
            totalBytes += Math.max(size, 0);
        }
        if (todo.isEmpty()) return;

        p.status("Загрузка ресурсов Minecraft: " + todo.size() + " файлов…");
        AtomicLong done = new AtomicLong();
        long grandTotal = totalBytes;
        // Daemon threads do not keep the JVM running if the launcher exits during a download.
        ExecutorService pool = Executors.newFixedThreadPool(THREADS, r -> {
            Thread t = new Thread(r, "assets");
            t.setDaemon(true);
            return t;
        });
        List<Future<?>> futures = new ArrayList<>();
        for (String[] item : todo) {
            futures.add(pool.submit(() -> {
                String hash = item[0];
                Path obj = assetsDir.resolve("objects").resolve(hash.substring(0, 2)).resolve(hash);
                IOException last = null;
                // Up to RETRIES attempts per object; the last exception is rethrown when every
                // attempt fails.
                for (int a = 0; a < RETRIES; a++) {
                    // Bytes of a failed attempt leave the shared count again.
                    long[] got = {0};
                    try {
                        download(OBJECTS + hash.substring(0, 2) + "/" + hash, obj, hash,
                                p == null ? null : n -> {
                                    got[0] += n;
                                    p.download(done.addAndGet(n), grandTotal);
                                });
                        return null;
                    } catch (IOException e) {
                        done.addAndGet(-got[0]);
                        last = e;
                    }
                }
                throw last;
            }));
        }
        pool.shutdown();
        try {
            // Results are awaited in submission order; the first failure stops the remaining tasks
            // and is rethrown as an IOException.
            for (Future<?> f : futures) f.get();
        } catch (ExecutionException e) {
            pool.shutdownNow();
            Throwable c = e.getCause();
            throw c instanceof IOException ? (IOException) c : new IOException(c);
        } catch (InterruptedException e) {
            pool.shutdownNow();
            throw e;
        }
    }

    /**
     * Receives the number of bytes each read produced during a download.
     */
    private interface Counter {
        void add(long bytes);
    }

    private static void download(String url, Path to, String sha1, Counter counter) throws IOException {
        Files.createDirectories(to.getParent());
        // The thread id in the temporary name keeps concurrent downloads of the same target from
        // writing to one file.
        Path tmp = to.resolveSibling(to.getFileName() + "." + Thread.currentThread()
                .getId() + ".part");
        MessageDigest md = Hashing.sha1();
        HttpURLConnection c = Http.open(url);
        try {
            if (c.getResponseCode() != 200) {
                throw new IOException("HTTP " + c.getResponseCode() + " для " + url);
            }
            try (InputStream in = c.getInputStream(); OutputStream out = Files.newOutputStream(tmp)) {
                byte[] buf = new byte[32768];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    md.update(buf, 0, n);
                    if (counter != null) counter.add(n);
                }
            }
        } finally {
            c.disconnect();
        }
        // The hash is computed while streaming, and a mismatch removes the temporary file so that
        // no bad object reaches its final path.
        if (sha1 != null && !Hashing.hex(md.digest()).equals(sha1)) {
            Files.deleteIfExists(tmp);
            throw new IOException("Контрольная сумма ресурса не совпала: " + to.getFileName());
        }
        Files.move(tmp, to, StandardCopyOption.REPLACE_EXISTING);
    }
}
