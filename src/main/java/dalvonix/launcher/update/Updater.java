/*
 * Checks every manifest entry against the game folder, deletes unlisted files in the synced
 * directories, downloads what is missing or wrong on a small thread pool, and writes the hash
 * cache back to disk. update() runs these steps in order: load the cache, check the files, remove
 * extras, download, save. hashCache is shared by the check pass, the removal pass and the download
 * workers, which is why it is a concurrent map. The static fetchManifest methods only fetch,
 * optionally verify, and parse a manifest, which is then passed to update().
 */
package dalvonix.launcher.update;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.util.Hashing;
import dalvonix.launcher.util.Http;
import dalvonix.launcher.util.Json;
import dalvonix.launcher.util.Signatures;

/**
 * Reconciles the files in the game folder with the manifest. Download is parallel;
 * the already valid files are not re-read (there is a hash cache by size+mtime).
 * Extra files in the managed directories are removed. Files are downloaded via a "*.part"
 * file with hash verification, then moved into place.
 */
public final class Updater {
    /** Parallel downloads. */
    private static final int THREADS = 4;

    /**
     * Each file gets this many immediate attempts, with no delay between them, before the whole
     * update fails.
     */
    private static final int RETRIES = 3;

    /**
     * status and download are also called from pool threads during downloading, so an
     * implementation that touches UI state must cope with calls from other threads.
     */
    public interface Progress {
        void status(String text);

        /**
         * done counts from 1, so after the third of ten entries the call is check(3, 10).
         */
        void check(int done, int total);

        /**
         * bytesDone can go down when a failed attempt takes its bytes back out, and it can exceed
         * bytesTotal when entries have unknown sizes.
         */
        void download(long bytesDone, long bytesTotal);
    }

    private final Path gameDir;
    private final String filesBaseUrl;
    private final Progress progress;
    private final Path cacheFile;
    /** path -> {size, mtime, sha256} */
    private final Map<String, String[]> hashCache = new ConcurrentHashMap<>();

    /** Whether files are fetched from objects/&lt;first two hex&gt;/&lt;sha256&gt; instead of by path. */
    private volatile boolean contentAddressed;

    /**
     * Only stores paths; nothing is read until update() runs.
     */
    public Updater(Path gameDir, Path dataDir, String filesBaseUrl, Progress progress) {
        this.gameDir = gameDir;
        this.filesBaseUrl = filesBaseUrl;
        this.progress = progress;
        this.cacheFile = dataDir.resolve("hashcache.json");
    }

    /** Fetches and parses the manifest. Throws IOException on network/format errors. */
    public static Manifest fetchManifest(String url) throws IOException {
        // With a null key the manifest is parsed without any signature check.
        return fetchManifest(url, null);
    }

    /**
     * Fetches and verifies the manifest.
     *
     * @param publicKey if non-null — the fetched manifest must match the detached signature at
     *                  url + ".sig"; an unsigned or tampered one is rejected.
     */
    public static Manifest fetchManifest(String url, PublicKey publicKey) throws IOException {
        // Rejected before any network request is made.
        if (!LauncherConfig.safeUrl(url)) {
            throw new IOException("Манифест только по https");
        }
        Http.Response r = Http.get(url);
        if (r.code != 200) {
            throw new IOException("Сервер обновлений вернул HTTP " + r.code);
        }
        if (publicKey != null) {
            Http.Response sig = Http.get(url + ".sig");
            // The signature must cover the exact UTF-8 bytes of the received body, and it is
            // checked before parsing, so a rejected manifest is never parsed.
            if (sig.code != 200
                    || !Signatures.verify(publicKey, r.body.getBytes(StandardCharsets.UTF_8), sig.body)) {
                throw new IOException("Подпись манифеста не прошла проверку. "
                        + "Клиент не обновлён; сообщите администрации.");
            }
        }
        try {
            // Parse failures become IOException, so callers only need to handle one checked
            // exception type.
            return Manifest.parse(r.body);
        } catch (RuntimeException e) {
            throw new IOException("Повреждённый манифест: " + e.getMessage());
        }
    }

    public void update(Manifest manifest) throws IOException, InterruptedException {
        // The layout of the loose files on the server is given by the manifest.
        contentAddressed = manifest.contentAddressed;
        Files.createDirectories(gameDir);
        // The cache is cleared and reloaded on every update, so rows left in memory by a previous
        // run on this instance are not reused.
        loadCache();

        progress.status("Проверка файлов...");
        List<Manifest.FileEntry> toDownload = new ArrayList<>();
        for (int i = 0; i < manifest.files.size(); i++) {
            Manifest.FileEntry entry = manifest.files.get(i);
            // resolve throws IllegalArgumentException for an unsafe path, and that exception
            // propagates out of update() unchanged.
            if (!isValid(entry, resolve(entry.path), manifest.isNoOverwrite(entry.path))) {
                toDownload.add(entry);
            }
            progress.check(i + 1, manifest.files.size());
        }

        // Removing third-party files only inside managed directories.
        removeExtraFiles(manifest);

        // A negative size (unknown) counts as zero; for example, sizes 100, -1 and 50 give a total
        // of 150.
        if (!toDownload.isEmpty()) {
            long total = 0;
            for (Manifest.FileEntry e : toDownload) {
                total += Math.max(e.size, 0);
            }
            download(toDownload, total);
        }

        // This point is reached only when nothing above has thrown, so hashes computed during a
        // failed run are not persisted.
        saveCache();
        progress.status("Клиент актуален");
    }

    /**
     * checkSafePath runs first, and the normalize/startsWith test then catches any path that still
     * escapes; for example, "mods/../../x" normalizes outside gameDir and throws.
     */
    private Path resolve(String relPath) {
        Manifest.checkSafePath(relPath);
        Path p = gameDir.resolve(relPath.replace('/', File.separatorChar)).normalize();
        if (!p.startsWith(gameDir.normalize())) {
            throw new IllegalArgumentException("Путь вне папки игры: " + relPath);
        }
        return p;
    }

    /**
     * The checks go from cheapest to most expensive: existence, the noOverwrite shortcut, size,
     * and only then the hash. A size mismatch therefore avoids reading the file, and a negative
     * entry.size skips the size check.
     */
    private boolean isValid(Manifest.FileEntry entry, Path file, boolean noOverwrite) throws IOException {
        if (!Files.isRegularFile(file)) {
            return false;
        }
        if (noOverwrite) {
            return true; // presence is enough, content is not compared
        }
        long size = Files.size(file);
        if (entry.size >= 0 && size != entry.size) {
            return false;
        }
        return entry.sha256.equals(cachedHash(entry.path, file));
    }

    /**
     * A cached hash is reused only if both the size and the mtime strings match exactly. Any write
     * that changes either one forces a full rehash.
     */
    private String cachedHash(String relPath, Path file) throws IOException {
        long size = Files.size(file);
        long mtime = Files.getLastModifiedTime(file).toMillis();
        String[] cached = hashCache.get(relPath);
        if (cached != null && cached[0].equals(String.valueOf(size)) && cached[1].equals(String.valueOf(mtime))) {
            return cached[2];
        }
        String sha = Hashing.sha256(file);
        hashCache.put(relPath, new String[]{String.valueOf(size), String.valueOf(mtime), sha});
        return sha;
    }

    private void removeExtraFiles(Manifest manifest) throws IOException {
        // Separators are normalized to '/' on both sides, so Windows paths from relativize compare
        // equal to manifest paths.
        Set<String> known = manifest.files.stream()
                .map(f -> f.path.replace('\\', '/'))
                .collect(Collectors.toSet());
        for (String dir : manifest.syncDirs) {
            Path root = resolve(dir);
            if (!Files.isDirectory(root)) {
                continue;
            }
            List<Path> extra;
            try (Stream<Path> walk = Files.walk(root)) {
                // Any regular file under the root that is not listed in the manifest counts as
                // extra, including leftover *.part files.
                extra = walk.filter(Files::isRegularFile)
                        .filter(p -> !known.contains(gameDir.relativize(p).toString().replace('\\', '/')))
                        .collect(Collectors.toList());
            }
            for (Path p : extra) {
                progress.status("Удаление постороннего файла: " + p.getFileName());
                Files.deleteIfExists(p);
                // Dropping the row keeps the cache from carrying a hash for a file that no longer
                // exists.
                hashCache.remove(gameDir.relativize(p).toString().replace('\\', '/'));
            }
            deleteEmptyDirs(root);
        }
    }

    /**
     * Walks in post-order, so child directories are removed before their parent is checked, and a
     * chain of nested empty directories collapses in one pass; the sync root itself is always
     * kept.
     */
    private static void deleteEmptyDirs(Path root) throws IOException {
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                if (!dir.equals(root)) {
                    try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
                        if (!ds.iterator().hasNext()) {
                            Files.delete(dir);
                        }
                    }
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private void download(List<Manifest.FileEntry> files, long totalBytes)
            throws IOException, InterruptedException {
        AtomicLong done = new AtomicLong();
        // Daemon threads do not keep the JVM alive if the launcher exits while a download hangs.
        ExecutorService pool = Executors.newFixedThreadPool(THREADS, r -> {
            Thread t = new Thread(r, "download");
            t.setDaemon(true);
            return t;
        });
        List<Future<?>> futures = new ArrayList<>();
        // The one-element array gives the lambdas a mutable counter. The lock keeps each number
        // unique and pairs it with its own status message; the number counts started downloads,
        // not finished ones.
        final int[] counter = {0};
        for (Manifest.FileEntry entry : files) {
            futures.add(pool.submit(() -> {
                synchronized (counter) {
                    counter[0]++;
                    progress.status("Загрузка " + counter[0] + " из " + files.size()
                            + ": " + shortName(entry.path));
                }
                downloadWithRetry(entry, done, totalBytes);
                return null;
            }));
        }
        // Stops accepting new tasks, but tasks already queued keep running.
        pool.shutdown();
        try {
            for (Future<?> f : futures) {
                // Futures are awaited in submission order. The first failure found interrupts the
                // rest, while files that were already moved into place stay there.
                f.get();
            }
        } catch (ExecutionException e) {
            pool.shutdownNow();
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            // Non-I/O causes, such as a bad path from resolve, are wrapped so that callers only
            // see IOException.
            throw new IOException(cause);
        } catch (InterruptedException e) {
            pool.shutdownNow();
            throw e;
        }
    }

    private void downloadWithRetry(Manifest.FileEntry entry, AtomicLong done, long totalBytes) throws IOException {
        IOException last = null;
        for (int attempt = 1; attempt <= RETRIES; attempt++) {
            try {
                downloadOne(entry, done, totalBytes);
                return;
            } catch (IOException e) {
                last = e;
            }
        }
        throw new IOException("Не удалось скачать " + entry.path + ": "
                + (last == null ? "" : last.getMessage()), last);
    }

    private void downloadOne(Manifest.FileEntry entry, AtomicLong done, long totalBytes) throws IOException {
        Path target = resolve(entry.path);
        Files.createDirectories(target.getParent());
        // The temporary file sits next to its target, so the final move stays in the same
        // directory.
        Path tmp = target.resolveSibling(target.getFileName() + ".part");

        // An explicit per-entry URL wins, then the content-addressed layout, then the plain path;
        // a hash starting "3f" maps to objects/3f/<full hash>.
        String url = entry.url != null ? entry.url
                : contentAddressed
                        ? Http.join(filesBaseUrl, "objects/" + entry.sha256.substring(0, 2) + "/" + entry.sha256)
                        : Http.join(filesBaseUrl, entry.path);
        HttpURLConnection c = Http.open(url);
        c.setRequestProperty("Accept", "*/*");
        MessageDigest md = Hashing.sha256();
        // Bytes of this attempt leave the shared count again if the attempt fails.
        long got = 0;
        try {
            int code = c.getResponseCode();
            if (code != 200) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = c.getInputStream();
                 OutputStream out = Files.newOutputStream(tmp)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    md.update(buf, 0, n);
                    got += n;
                    progress.download(done.addAndGet(n), totalBytes);
                }
            }
        } catch (IOException e) {
            // Takes this attempt's bytes back out of the shared total, so a retry does not count
            // them twice.
            done.addAndGet(-got);
            throw e;
        } finally {
            c.disconnect();
        }
        String sha = Hashing.hex(md.digest());
        if (!sha.equals(entry.sha256)) {
            Files.deleteIfExists(tmp);
            done.addAndGet(-got);
            throw new IOException("контрольная сумма не совпала");
        }
        // Replaces any stale or corrupt copy. The cache row is then built from the moved file's
        // own size and mtime, so the next check is a cache hit.
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        hashCache.put(entry.path, new String[]{
                String.valueOf(Files.size(target)),
                String.valueOf(Files.getLastModifiedTime(target).toMillis()),
                sha
        });
    }

    /**
     * For example, "mods/a.jar" gives "a.jar", and a path with no '/' is returned unchanged.
     */
    private static String shortName(String path) {
        int i = path.lastIndexOf('/');
        return i >= 0 ? path.substring(i + 1) : path;
    }

    /**
     * With the file gone, loadCache starts empty and the next update rehashes every file.
     */
    public static void resetCache(Path dataDir) throws IOException {
        Files.deleteIfExists(dataDir.resolve("hashcache.json"));
    }

    /**
     * Each row is [size, mtime, sha256]. A value that is not a list, or one with fewer than three
     * items, throws and empties the whole cache.
     */
    @SuppressWarnings("unchecked")
    private void loadCache() {
        hashCache.clear();
        if (!Files.isRegularFile(cacheFile)) {
            return;
        }
        try {
            String text = new String(Files.readAllBytes(cacheFile), StandardCharsets.UTF_8);
            Map<String, Object> map = Json.parseObject(text);
            for (Map.Entry<String, Object> e : map.entrySet()) {
                List<Object> row = (List<Object>) e.getValue();
                hashCache.put(e.getKey(), new String[]{
                        String.valueOf(row.get(0)),
                        String.valueOf(row.get(1)),
                        String.valueOf(row.get(2))
                });
            }
        } catch (Exception ignored) {
            hashCache.clear(); // a damaged cache is not fatal — just recheck hashes
        }
    }

    /**
     * The TreeMap sorts keys, so the written JSON has a stable order from run to run.
     */
    private void saveCache() {
        try {
            Map<String, Object> out = new TreeMap<>();
            for (Map.Entry<String, String[]> e : hashCache.entrySet()) {
                out.put(e.getKey(), Arrays.asList(e.getValue()));
            }
            Files.createDirectories(cacheFile.getParent());
            Files.write(cacheFile, Json.writeCompact(out).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // the cache is an optimization, it must not block a launch
        }
    }
}
