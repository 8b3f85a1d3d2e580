/*
 * Tests Updater and Manifest against a Loopback HTTP server. Manifests are built as JSON text
 * through entry, which derives each file's size and SHA-256 from its content, so a test only lists
 * paths and contents. One test fetches a signed manifest and syncs a game folder from a
 * hash-addressed object store, then repeats update to check the file cache; another serves a wrong
 * body to check retries; the last checks Manifest's path and parse rules with no network at all.
 * files.requests counts what the server saw, which is how the tests tell a fetch from a skip.
 */
package dalvonix.launcher.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.KeyPair;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dalvonix.launcher.Loopback;
import dalvonix.launcher.util.Hashing;

class UpdaterTest {

    @TempDir
    Path dir;

    /**
     * Progress that drops every report, for tests that only look at files and requests.
     */
    static final Updater.Progress QUIET = new Updater.Progress() {
        public void status(String text) { }
        public void check(int done, int total) { }
        public void download(long done, long total) { }
    };

    static String sha(String text) {
        return Hashing.hex(Hashing.sha256().digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * One files entry; size counts UTF-8 bytes, the same bytes the server sends, so non-ASCII
     * content would still match.
     */
    static String entry(String path, String content) {
        return "{\"path\":\"" + path + "\",\"size\":" + content.getBytes(StandardCharsets.UTF_8).length
                + ",\"sha256\":\"" + sha(content) + "\"}";
    }



    @Test
    void syncsFromSignedManifestAndObjectStore() throws Exception {
        KeyPair keys = Loopback.keys();
        // The test serves files at objects/<first two hex digits>/<full hash> under the base URL,
        // matching storage sha256. No object is served for "default", so update can succeed only
        // if the existing options.txt, listed in noOverwrite, is never fetched.
        String manifest = "{\"storage\":\"sha256\",\"classpath\":[\"libraries/game.jar\"],\"syncDirs\":[\"mods\"],"
                + "\"noOverwrite\":[\"options.txt\"],\"files\":[" + entry("libraries/game.jar", "game") + ","
                + entry("mods/моды пак.jar", "mod") + "," + entry("options.txt", "default") + "]}";
        Path game = dir.resolve("game");
        Loopback.write(game.resolve("options.txt"), "mine");
        // mods is a syncDir and this file is not in the manifest, so update must remove it, and
        // the emptied mods/old folder with it.
        Loopback.write(game.resolve("mods/old/stray.jar"), "stray");
        try (Loopback files = new Loopback()) {
            files.on("/c/manifest.json", 200, manifest).on("/c/manifest.json.sig", 200, Loopback.sign(keys, manifest));
            for (String c : new String[]{"game", "mod"}) files.on("/c/objects/" + sha(c).substring(0, 2) + "/" + sha(c), 200, c);
            // Verifying against a different public key must fail with IOException before the right
            // key is tried.
            assertThrows(IOException.class, () -> Updater.fetchManifest(files.url("/c/manifest.json"), Loopback.keys().getPublic()));
            Manifest m = Updater.fetchManifest(files.url("/c/manifest.json"), keys.getPublic());
            Updater u = new Updater(game, dir.resolve("cache"), files.url("/c/"), QUIET);
            u.update(m);
            assertEquals("game", Loopback.read(game.resolve("libraries/game.jar")));
            // A path with Cyrillic letters and a space must reach the server and land on disk
            // unchanged.
            assertEquals("mod", Loopback.read(game.resolve("mods/моды пак.jar")));
            assertEquals("mine", Loopback.read(game.resolve("options.txt")));
            assertFalse(Files.exists(game.resolve("mods/old")));
            assertTrue(Files.isDirectory(game.resolve("mods")));

            // A file the cache knows (same size and time) is not hashed again, so not fetched again.
            int before = files.requests.size();
            Path jar = game.resolve("libraries/game.jar");
            FileTime time = Files.getLastModifiedTime(jar);
            // "GAME" has the same four bytes as "game", and the old modification time is restored
            // next, so size and time both match what the cache recorded.
            Loopback.write(jar, "GAME");
            Files.setLastModifiedTime(jar, time);
            u.update(m);
            assertEquals(before, files.requests.size());
            // The edit stays, showing that the cache entry, not the content, decided the file was
            // current.
            assertEquals("GAME", Loopback.read(jar));

            // After resetCache the file is hashed again, its digest no longer matches, and the
            // object is fetched back.
            Updater.resetCache(dir.resolve("cache"));
            u.update(m);
            assertEquals("game", Loopback.read(jar));
        }
    }

    @Test
    void wrongHashRetriedThenRefused() throws Exception {
        Path game = dir.resolve("game");
        Loopback.write(game.resolve("a.jar"), "old");
        try (Loopback files = new Loopback()) {
            files.on("/f/a.jar", 200, "evil");
            // No storage field here, and the route serves the file at the base URL plus its path,
            // /f/a.jar.
            Manifest m = Manifest.parse("{\"classpath\":[\"a.jar\"],\"files\":[" + entry("a.jar", "good") + "]}");
            IOException e = assertThrows(IOException.class,
                    () -> new Updater(game, dir, files.url("/f/"), QUIET).update(m));
            assertTrue(e.getMessage().contains("a.jar"));
            // The manifest came from parse, not the server, so every request was for a.jar: one
            // try and two retries, all refused for the wrong hash.
            assertEquals(3, files.requests.size());
            assertEquals("old", Loopback.read(game.resolve("a.jar")));
            // A refused download must leave the old file in place and no .part file.
            assertFalse(Files.exists(game.resolve("a.jar.part")));
        }
    }

    @Test
    void manifestRules() {
        // Parent escapes, absolute paths, a drive letter, a dot segment and the empty path are all
        // refused.
        for (String bad : new String[]{"../x", "/etc/passwd", "a/../../x", "C:/x", "./a", ""}) {
            assertThrows(IllegalArgumentException.class, () -> Manifest.checkSafePath(bad), bad);
        }
        // This manifest is otherwise like a valid one, so its assets block with that indexUrl is
        // what parse refuses.
        assertThrows(IllegalArgumentException.class, () -> Manifest.parse("{\"classpath\":[\"a\"],\"files\":["
                + entry("a", "a") + "],\"assets\":{\"indexUrl\":\"http://127.0.0.1/i.json\"}}"));
        assertThrows(IllegalArgumentException.class, () -> Manifest.parse("{\"classpath\":[\"a\"],\"files\":[]}"));
        // fromLaunchJson accepts a manifest with no files at all, where parse refuses an empty
        // files list.
        Manifest m = Manifest.fromLaunchJson("{\"classpath\":[\"a\"],\"noOverwrite\":[\"config\",\"options.txt\"]}");
        assertTrue(m.isNoOverwrite("config/a.cfg"));
        assertTrue(m.isNoOverwrite("options.txt"));
        // noOverwrite matches whole path segments: config covers config/a.cfg but not
        // configs/a.cfg, though that starts with the same letters.
        assertFalse(m.isNoOverwrite("configs/a.cfg"));
    }
}
