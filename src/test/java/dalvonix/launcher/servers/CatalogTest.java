/*
 * Checks where Catalog.load gets its server list, in order of preference, and the source label
 * each path sets. A list signed and fetched from servers.url comes first. The copy saved from an
 * earlier good download is used when a fresh list fails. A local servers.file wins over the URL. A
 * single server can be built from manifest.url and server.host/port, and the embedded list is the
 * last resort. The list helper writes a servers JSON with the given ids, each with game dir g.
 */
package dalvonix.launcher.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.Loopback;

class CatalogTest {

    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        Loopback.clearSettings();
    }

    static String list(String... ids) {
        StringBuilder sb = new StringBuilder("{\"servers\":[");
        for (int i = 0; i < ids.length; i++) {
            sb.append(i > 0 ? "," : "").append("{\"id\":\"").append(ids[i]).append("\",\"localGameDir\":\"g\"}");
        }
        return sb.append("]}").toString();
    }

    @Test
    void signedListThenSavedCopy() throws Exception {
        KeyPair keys = Loopback.keys();
        try (Loopback site = new Loopback()) {
            String body = list("alpha", "beta");
            // The signature is served at the list's path plus .sig and is verified with the key
            // given as sign.publicKey.
            site.on("/servers.json", 200, body).on("/servers.json.sig", 200, Loopback.sign(keys, body));
            LauncherConfig cfg = Loopback.config("servers.url", site.url("/servers.json"), "sign.publicKey", Loopback.publicKey(keys));
            Catalog fresh = Catalog.load(cfg, dir);
            assertEquals(site.url("/servers.json"), fresh.source);
            assertEquals("beta", fresh.find("beta").id);
            // An unknown id falls back to the first server.
            assertEquals("alpha", fresh.find("unknown").id);

            // Only the body changes, so the old signature no longer matches and load uses the copy
            // saved by the first call, which still has two servers.
            site.on("/servers.json", 200, list("gamma"));
            Catalog saved = Catalog.load(cfg, dir);
            assertEquals("сохранённый список", saved.source);
            assertEquals(2, saved.servers.size());
        }
    }

    @Test
    void localFileFirstThenSettingsThenEmbedded() throws Exception {
        Path file = dir.resolve("list/servers.json");
        Files.createDirectories(file.getParent());
        Files.write(file, list("local").getBytes(StandardCharsets.UTF_8));
        // The local file wins even though servers.url is set. A relative localGameDir is resolved
        // against the file's own folder, so g becomes list/g.
        Catalog local = Catalog.load(Loopback.config("servers.file", file.toString(), "servers.url", "http://127.0.0.1:1/servers.json"), dir);
        assertEquals("local", local.servers.get(0).id);
        assertEquals(dir.resolve("list/g").toString(), local.servers.get(0).localGameDir);

        clear();
        // The files base comes from the manifest URL with manifest.json replaced by files/.
        Catalog one = Catalog.load(Loopback.config("manifest.url", "https://files.test/c/manifest.json", "server.host", "mc.test",
                "server.port", "25570"), dir);
        assertEquals("настройки лаунчера", one.source);
        assertEquals("mc.test:25570", one.servers.get(0).address());
        assertEquals("https://files.test/c/files/", one.servers.get(0).filesBase());

        clear();
        // With nothing configured, the embedded list is used.
        assertEquals("встроенный список", Catalog.load(Loopback.config(), dir).source);
    }

    @Test
    void badListsRefused() {
        // A duplicate id, an empty list, and an entry that has only an http manifest URL are each
        // refused.
        assertThrows(IllegalArgumentException.class, () -> Catalog.parse(list("a", "a"), "x", null));
        assertThrows(IllegalArgumentException.class, () -> Catalog.parse(list(), "x", null));
        assertThrows(IllegalArgumentException.class, () -> Catalog.parse(
                "{\"servers\":[{\"id\":\"a\",\"manifest\":\"http://files.test/m.json\"}]}", "x", null));
    }
}
