/*
 * Command-line tool that walks a client folder, hashes every file that is not excluded and writes
 * a JSON manifest, taking launch settings and file lists from an optional template. main removes
 * the --objects option and passes the remaining positional arguments to run. run gathers a
 * path-sorted map from relative path to source file out of the walk, the template's extraFiles and
 * its externalFiles. It records the size and SHA-256 of each entry and can copy local files into a
 * hash-addressed object store. Classpath and syncDirs/noOverwrite checks run before the manifest
 * is written, and the manifest is always the last thing written.
 */
package dalvonix.launcher.tools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.update.Manifest;
import dalvonix.launcher.util.Hashing;
import dalvonix.launcher.util.Json;

/** CLI: генерирует manifest.json по папке клиента. */
public final class ManifestGenerator {

    /**
     * This is the default template name looked up in the client folder, and it is always excluded
     * from hashing.
     */
    private static final String TEMPLATE = "manifest-template.json";

    public static void main(String[] args) {
        // The arguments are copied into a mutable list so the flag and its value can be removed,
        // leaving the positional arguments at indexes 0 to 2 wherever the flag appeared.
        List<String> a = new ArrayList<>(Arrays.asList(args));
        Path objects = null;
        int oi = a.indexOf("--objects");
        if (oi >= 0 && oi + 1 < a.size()) {
            objects = Paths.get(a.get(oi + 1)).toAbsolutePath().normalize();
            a.remove(oi + 1);
            a.remove(oi);
        }
        // Too few positional arguments print usage and exit with status 1; any exception from run
        // prints its message and exits with status 2.
        if (a.size() < 2) {
            System.err.println("Использование: generate-manifest <папка_клиента> <manifest.json> [шаблон.json] [--objects <папка>]");
            System.exit(1);
        }
        try {
            Path clientDir = Paths.get(a.get(0)).toAbsolutePath().normalize();
            Path manifest = Paths.get(a.get(1));
            Path template = a.size() > 2 ? Paths.get(a.get(2)) : clientDir.resolve(TEMPLATE);
            run(clientDir, manifest, template, objects);
        } catch (Exception e) {
            System.err.println("Ошибка: " + e.getMessage());
            System.exit(2);
        }
    }

    /**
     * Runs with no object store, so nothing is copied and the manifest gets no storage field.
     */
    public static void run(Path clientDir, Path manifestOut, Path template) throws IOException {
        run(clientDir, manifestOut, template, null);
    }

    /**
     * @param objectsDir если задан — также раскладываем файлы как
     *                   сервер объектов (objects/<sha[0..2]>/<sha>).
     *                   Файлы с полем url не копируются.
     */
    @SuppressWarnings("unchecked")
    public static void run(Path clientDir, Path manifestOut, Path template, Path objectsDir) throws IOException {
        // The template is optional: when the file is absent, tpl stays empty and every lookup
        // below falls back to its default.
        if (!Files.isDirectory(clientDir)) throw new IOException("Нет папки " + clientDir);

        Map<String, Object> tpl = new LinkedHashMap<>();
        if (Files.isRegularFile(template)) {
            tpl = Json.parseObject(new String(Files.readAllBytes(template), StandardCharsets.UTF_8));
        }
        String mcVer = Json.str(tpl, "minecraftVersion", "1.7.10");

        // Дефолтные исключения (то, что не должно раскатываться/хешироваться).
        List<String> exclude = new ArrayList<>(Json.strList(tpl, "exclude"));
        // Exclusions match a path exactly or as a directory prefix, so "logs" drops
        // logs/latest.log but not logs2/x.
        exclude.addAll(Arrays.asList(TEMPLATE, ".launcher", "logs",
                "crash-reports", "screenshots", "saves"));
        // Если в шаблоне описаны assets — папку assets не хешируем.
        boolean hasAssets = tpl.get("assets") instanceof Map;
        if (hasAssets) exclude.add("assets");

        List<Path> all;
        try (Stream<Path> s = Files.walk(clientDir)) {
            all = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }

        Path manifestAbs = manifestOut.toAbsolutePath().normalize();
        // A TreeMap keyed by relative path keeps the manifest's files in path order.
        Map<String, Path> entries = new TreeMap<>();
        for (Path p : all) {
            // The manifest output is skipped when it lies inside the client folder, so a rerun
            // does not hash its own previous output.
            if (p.equals(manifestAbs)) continue;
            // Backslashes become slashes, so paths and exclusion checks use one separator on every
            // platform.
            String rel = clientDir.relativize(p).toString().replace('\\', '/');
            if (excluded(rel, exclude)) continue;
            entries.put(rel, p);
        }

        // Файлы, которых нет в папке клиента: source берётся относительно папки шаблона.
        for (Map<?, ?> ex : (List<Map<?, ?>>) (List<?>) Json.list(tpl, "extraFiles")) {
            String path = Json.str(ex, "path", null);
            String source = Json.str(ex, "source", null);
            if (path == null || source == null) {
                throw new IOException("extraFiles: нужны path и source");
            }
            Manifest.checkSafePath(path);
            // source is resolved against the template's folder, not the client folder. An
            // extraFiles path that equals a walked file replaces that file's source.
            Path file = template.toAbsolutePath().getParent().resolve(source).normalize();
            if (!Files.isRegularFile(file)) throw new IOException("extraFiles: нет файла " + file);
            entries.put(path, file);
        }

        // Внешние файлы: размер и sha считаем по локальной копии, в manifest добавляем url.
        Map<String, String> externalUrl = new LinkedHashMap<>();
        for (Map<?, ?> ex : (List<Map<?, ?>>) (List<?>) Json.list(tpl, "externalFiles")) {
            String path = Json.str(ex, "path", null);
            String url = Json.str(ex, "url", null);
            // The URL must pass LauncherConfig.safeUrl, and the path must already be an entry,
            // from the walk or from extraFiles, because size and hash come from that local copy.
            if (path == null || url == null || !LauncherConfig.safeUrl(url)) {
                throw new IOException("externalFiles: нужны path и безопасный https URL");
            }
            Manifest.checkSafePath(path);
            if (!entries.containsKey(path)) {
                throw new IOException("externalFiles: нет файла " + path);
            }
            externalUrl.put(path, url);
        }

        List<Map<String, Object>> files = new ArrayList<>();
        long total = 0;
        long newObjBytes = 0;
        for (Map.Entry<String, Path> en : entries.entrySet()) {
            Path p = en.getValue();
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("path", en.getKey());
            // total counts every entry, external ones included, while newObjBytes counts only
            // bytes actually copied into the store.
            long size = Files.size(p);
            e.put("size", size);
            String sha = Hashing.sha256(p);
            e.put("sha256", sha);
            String url = externalUrl.get(en.getKey());
            if (url != null) e.put("url", url);
            files.add(e);
            total += size;
            // Раскладываем как сервер объектов, но только для своих файлов: внешние не копируем.
            if (objectsDir != null && url == null) {
                // Objects are sharded by the first two hex characters of the hash. An object
                // already present with the right size is not copied again, so identical content
                // under two paths is stored once and newObjBytes counts only fresh copies; one
                // cut short by an interrupted copy is copied anew.
                Path obj = objectsDir.resolve("objects").resolve(sha.substring(0, 2)).resolve(sha);
                if (!Files.isRegularFile(obj) || Files.size(obj) != size) {
                    Files.createDirectories(obj.getParent());
                    // REPLACE_EXISTING lets a wrong-sized leftover be overwritten instead of
                    // making the copy throw.
                    Files.copy(p, obj, StandardCopyOption.REPLACE_EXISTING);
                    newObjBytes += size;
                }
            }
        }

        // classpath берём из шаблона; каждый файл classpath проверяем по фактическому списку файлов.
        List<String> classpath = new ArrayList<>();
        // Template entries are normalised to slashes, and each must name a file in the manifest,
        // extraFiles included, or generation fails.
        for (String rel : Json.strList(tpl, "classpath")) {
            classpath.add(rel.replace('\\', '/'));
        }
        Set<String> filePaths = new HashSet<>();
        for (Map<String, Object> f : files) filePaths.add((String) f.get("path"));
        for (String cp : classpath) {
            if (!filePaths.contains(cp)) {
                throw new IOException("Файла из classpath нет в клиенте: " + cp);
            }
        }
        // The fallback follows the sorted file list: each jar under libraries/ whose path lacks
        // "natives", then versions/<mcVer>/<mcVer>.jar, which is versions/1.7.10/1.7.10.jar for
        // the default. The version jar is checked on disk, and when it is missing only a warning
        // is printed.
        if (classpath.isEmpty()) {
            // Фоллбэк: все libraries (кроме natives) + версионный jar.
            for (Map<String, Object> f : files) {
                String p = (String) f.get("path");
                if (p.startsWith("libraries/") && p.endsWith(".jar") && !p.contains("natives")) {
                    classpath.add(p);
                }
            }
            String versionJar = "versions/" + mcVer + "/" + mcVer + ".jar";
            if (Files.isRegularFile(clientDir.resolve(versionJar))) {
                classpath.add(versionJar);
            } else {
                System.err.println("Внимание: не найден " + versionJar + ", укажите classpath вручную");
            }
        }

        Map<String, Object> out = new LinkedHashMap<>();
        // Without a template version, the current Unix time in seconds is used, so each such run
        // yields a new version.
        out.put("version", Json.str(tpl, "version", String.valueOf(System.currentTimeMillis() / 1000)));
        out.put("minLauncherVersion", Json.str(tpl, "minLauncherVersion", "1.0.0"));
        out.put("minecraftVersion", mcVer);
        out.put("versionName", Json.str(tpl, "versionName", "1.7.10-Forge10.13.4.1614"));
        // launcher, java and assets are passed through unchanged only when present, and javaMajor
        // only when it is positive.
        if (tpl.get("launcher") != null) out.put("launcher", tpl.get("launcher"));
        out.put("mainClass", Json.str(tpl, "mainClass", "net.minecraft.launchwrapper.Launch"));
        out.put("assetIndex", Json.str(tpl, "assetIndex", mcVer));
        out.put("nativesDir", Json.str(tpl, "nativesDir", "natives"));
        if (tpl.get("java") != null) out.put("java", tpl.get("java"));
        if (Json.num(tpl, "javaMajor", 0) > 0) out.put("javaMajor", Json.num(tpl, "javaMajor", 0));
        if (hasAssets) out.put("assets", tpl.get("assets"));
        // Объекты разложены по objects/<xx>/<sha>.
        if (objectsDir != null) out.put("storage", "sha256");
        out.put("jvmArgs", Json.strList(tpl, "jvmArgs"));
        List<String> gameArgs = Json.strList(tpl, "gameArgs");
        // An empty gameArgs, syncDirs or noOverwrite list in the template is replaced by fixed
        // defaults.
        if (gameArgs.isEmpty()) gameArgs = Arrays.asList("--tweakClass", "cpw.mods.fml.common.launcher.FMLTweaker");
        out.put("gameArgs", gameArgs);
        out.put("classpath", classpath);
        // syncDirs — папки, полностью синхронизируемые по manifest; по умолчанию фиксированный набор.
        List<String> syncDirs = Json.strList(tpl, "syncDirs");
        if (syncDirs.isEmpty()) syncDirs = Arrays.asList("mods", "coremods", "libraries", "natives", "versions");
        out.put("syncDirs", syncDirs);

        List<String> noOverwrite = Json.strList(tpl, "noOverwrite");
        if (noOverwrite.isEmpty()) noOverwrite = Arrays.asList("options.txt", "optionsof.txt", "servers.dat");
        // Файл не может быть одновременно в syncDirs и noOverwrite — проверяем при генерации.
        for (String dir : syncDirs) {
            for (Map<String, Object> f : files) {
                String rel = (String) f.get("path");
                // For example, with syncDirs "mods" and noOverwrite "mods/config.cfg", a file at
                // mods/config.cfg is both synced and protected, so generation stops.
                if (rel.startsWith(dir + "/") && isNoOverwrite(rel, noOverwrite)) {
                    throw new IOException("Файл " + rel + " одновременно в syncDirs и noOverwrite");
                }
            }
        }
        out.put("noOverwrite", noOverwrite);
        out.put("files", files);

        // A bare file name has no parent and is written to the working directory.
        if (manifestOut.getParent() != null) Files.createDirectories(manifestOut.getParent());
        Files.write(manifestOut, Json.write(out).getBytes(StandardCharsets.UTF_8));
        // Sizes are printed in mebibytes, so 5242880 bytes prints as 5.0.
        System.out.printf("Готово: %d файлов, %.1f МБ, classpath: %d jar -> %s%n",
                files.size(), total / 1048576.0, classpath.size(), manifestOut);
        if (objectsDir != null) {
            System.out.printf("Для загрузки: %s, новых объектов %.1f МБ%n",
                    objectsDir, newObjBytes / 1048576.0);
        }
    }

    // Совпадение точное или по префиксу папки.
    private static boolean isNoOverwrite(String rel, List<String> patterns) {
        return excluded(rel, patterns);
    }

    private static boolean excluded(String rel, List<String> patterns) {
        for (String p : patterns) {
            String pat = p.replace('\\', '/');
            // A trailing slash is not doubled, so the patterns "logs/" and "logs" both match
            // logs/a.txt.
            if (rel.equals(pat) || rel.startsWith(pat.endsWith("/") ? pat : pat + "/")) return true;
        }
        return false;
    }
}
