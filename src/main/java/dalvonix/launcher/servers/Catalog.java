/*
 * Builds the read-only server list the launcher shows by trying sources in priority order and
 * keeping the first that works. Every text source goes through parse, which turns each JSON object
 * into a ServerEntry, resolves local paths only for an explicit file, and rejects duplicate ids or
 * an empty list. A downloaded list is cached in dataDir after it parses and is read back when a
 * later download fails. If no list file or URL is set, a single entry can be built from launcher
 * settings. The bundled resource is the last resort and its failure is fatal. find then picks an
 * entry by id.
 */
package dalvonix.launcher.servers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.util.Http;
import dalvonix.launcher.util.Json;
import dalvonix.launcher.util.Log;
import dalvonix.launcher.util.Signatures;

/**
 * Список серверов: файл вида {@code {"servers":[...]}}.
 *
 * <p>Порядок выбора источника (первый успешный):
 * <ol>
 *   <li>явно указанный локальный файл;</li>
 *   <li>свежий {@code servers.json} по адресу из настроек (только https, с проверкой
 *       отдельной подписи {@code .sig}, если задан ключ); при сбое — сохранённая копия;</li>
 *   <li>один сервер из настроек лаунчера;</li>
 *   <li>{@code servers.json} из ресурсов jar.</li>
 * </ol>
 */
public final class Catalog {
    /**
     * Never empty: parse rejects an empty list and the settings branch adds exactly one entry,
     * which is what lets find fall back to index 0.
     */
    public final List<ServerEntry> servers;
    public final String source;   // где взяли — для отладки/диагностики

    private Catalog(List<ServerEntry> servers, String source) {
        this.servers = Collections.unmodifiableList(servers);
        this.source = source;
    }

    public ServerEntry find(String id) {
        for (ServerEntry s : servers) if (s.id.equals(id)) return s;
        // An unknown id, e.g. one saved for a server since removed, yields the first entry instead
        // of null.
        return servers.get(0);   // неизвестный id не роняет, а показывает первый
    }

    @SuppressWarnings("unchecked")
    static Catalog parse(String body, String source, Path baseForRelativePaths) {
        Map<String, Object> root = Json.parseObject(body);
        List<ServerEntry> out = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (Map<String, Object> raw : (List<Map<String, Object>>) (List<?>) Json.list(root, "servers")) {
            ServerEntry s = ServerEntry.fromJson(raw);
            // Only file sources get a base: with base /opt/cfg, localGameDir ../game becomes
            // /opt/game. The entry is rebuilt because its fields are final.
            if (baseForRelativePaths != null && (!s.localGameDir.isEmpty() || !s.localLaunchJson.isEmpty())) {
                s = new ServerEntry(s.id, s.name, s.tagline, s.version, s.host, s.port,
                        s.manifestUrl, s.filesBaseUrl, s.javaMajor, s.state,
                        s.localGameDir.isEmpty() ? "" : baseForRelativePaths.resolve(s.localGameDir).normalize().toString(),
                        s.localLaunchJson.isEmpty() ? "" : baseForRelativePaths.resolve(s.localLaunchJson).normalize().toString(),
                        s.info);
            }
            // Set.add returns false on a second occurrence, so the whole list is rejected rather
            // than keeping one of the two.
            if (!ids.add(s.id))
                throw new IllegalArgumentException("Повтор id сервера: " + s.id);
            out.add(s);
        }
        if (out.isEmpty()) throw new IllegalArgumentException("В списке нет серверов");
        return new Catalog(out, source);
    }

    /**
     * Загружает список по правилу first-wins, описанному в классе. Сбой источника — переход
     * к следующему; если не удался и встроенный список, бросает {@link IllegalStateException}.
     */
    public static Catalog load(LauncherConfig cfg, Path dataDir) {
        // 0. Явно указанный локальный файл; относительные пути в нём — от его папки.
        if (!cfg.serversFile.isEmpty()) {
            Path file = Paths.get(cfg.serversFile);
            // A read or parse failure only logs and falls through to the next source.
            try {
                return parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8),
                        file.toString(), file.toAbsolutePath().getParent());
            } catch (Exception e) {
                Log.error("Список серверов " + file + " не прочитан", e);
            }
        }
        Path cache = dataDir.resolve("servers.json");

        // 1. Свежий список с сайта, при заданном ключе — с проверкой подписи.
        if (!cfg.serversUrl.isEmpty()) {
            try {
                // Every failure in this block, the scheme check included, is caught below and
                // leads to the cached copy.
                if (!LauncherConfig.safeUrl(cfg.serversUrl))
                    throw new IOException("Список серверов только по https");
                Http.Response resp = Http.get(cfg.serversUrl);
                if (resp.code != 200) throw new IOException("HTTP " + resp.code);
                // With no key configured the signature is skipped; with one, the .sig must return
                // HTTP 200 and verify over the UTF-8 bytes of the body.
                PublicKey key = cfg.signKey();
                if (key != null) {
                    Http.Response sig = Http.get(cfg.serversUrl + ".sig");   // отдельный файл подписи
                    if (sig.code != 200
                            || !Signatures.verify(key, resp.body.getBytes(StandardCharsets.UTF_8), sig.body))
                        throw new IOException("Подпись списка серверов не прошла проверку");
                }
                // Parsed before caching, so a list that fails validation never replaces the last
                // good copy.
                Catalog fresh = parse(resp.body, cfg.serversUrl, null);
                // A failed cache write is ignored; the fresh list is already valid for this run.
                try {   // копия для запусков без сети
                    Files.createDirectories(dataDir);
                    Files.write(cache, resp.body.getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {}
                return fresh;
            } catch (Exception e) {
                Log.error("Список серверов с сайта не получен, берём сохранённый", e);

                // 2. Последний удачно скачанный список.
                try {
                    // Parsed with no base path, so relative local paths stay as written, like in
                    // the downloaded list.
                    if (Files.isRegularFile(cache))
                        return parse(new String(Files.readAllBytes(cache), StandardCharsets.UTF_8),
                                "сохранённый список", null);
                } catch (Exception cacheError) {
                    Log.error("Сохранённый список серверов повреждён", cacheError);
                }
            }
        }

        // 3. Один сервер из настроек лаунчера.
        if (cfg.serversUrl.isEmpty() && cfg.serversFile.isEmpty()
                && (!cfg.localLaunchJson.isEmpty() || !cfg.updateEnabled || !cfg.manifestUrl.isEmpty())
                && !cfg.serverHost.isEmpty()) {
            // Reached only when neither file nor URL is set, a host is given, and the settings
            // name a game through a local launch.json, disabled updates or a manifest URL.
            List<ServerEntry> one = new ArrayList<>();
            // With updates on, only the manifest is kept; with updates off, the manifest is
            // blanked and localLaunchJson used. The constructor still checks https and the Java
            // version.
            one.add(new ServerEntry("default", cfg.serverName, "", "", cfg.serverHost, cfg.serverPort,
                    cfg.updateEnabled ? cfg.manifestUrl : "", cfg.filesBaseUrl,
                    cfg.legacyJavaMajor, ServerEntry.State.OPEN,
                    cfg.gameDirOverride, cfg.updateEnabled ? "" : cfg.localLaunchJson));
            return new Catalog(one, "настройки лаунчера");
        }

        // 4. Список из ресурсов jar.
        try (InputStream in = Catalog.class.getResourceAsStream("/servers.json")) {
            // A missing resource is raised as an exception so it ends in the same
            // IllegalStateException as a broken bundled list.
            if (in == null) throw new IOException("servers.json не найден внутри лаунчера");
            byte[] b = readAll(in);
            return parse(new String(b, StandardCharsets.UTF_8), "встроенный список", null);
        } catch (Exception e) {
            throw new IllegalStateException("Нет списка серверов: " + e.getMessage(), e);
        }
    }

    /**
     * Reads to end of stream in 8 KB chunks; the caller closes the stream.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
