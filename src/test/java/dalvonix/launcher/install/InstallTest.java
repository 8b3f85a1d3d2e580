/*
 * Installs assets and Java into a temp directory, with progress reporting silenced by QUIET. The
 * assets test serves an index and its objects from Loopback, taking the object base URL from the
 * dalvonix.assetsUrl property. Objects are keyed by the first two hex characters of their SHA-1
 * and then the full hash. One object is first served with wrong content, to check hash
 * verification before the install is allowed to finish. The Java test checks that ensure refuses
 * here with a message pointing at the game.java setting.
 */
package dalvonix.launcher.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dalvonix.launcher.Loopback;
import dalvonix.launcher.util.Hashing;

class InstallTest {

    @TempDir
    Path dir;

    static final JavaInstaller.Progress QUIET = new JavaInstaller.Progress() {
        public void status(String text) { }
        public void download(long done, long total) { }
    };

    static String sha1(String s) {
        // Hex SHA-1 of the UTF-8 bytes, the same key the object store and the index use.
        return Hashing.hex(Hashing.sha1().digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void assetsFromIndexAndObjectStore() throws Exception {
        try (Loopback store = new Loopback()) {
            System.setProperty("dalvonix.assetsUrl", store.url("/objects/"));
            String a = "menu.play=Играть", b = "click";
            // The size of a is counted in UTF-8 bytes, because Cyrillic letters take two bytes
            // each. The size of b is 5, matching "click".
            String index = "{\"objects\":{\"lang/ru.lang\":{\"hash\":\"" + sha1(a) + "\",\"size\":" + a.getBytes(StandardCharsets.UTF_8).length
                    + "},\"click.ogg\":{\"hash\":\"" + sha1(b) + "\",\"size\":5}}}";
            store.on("/indexes/stub.json", 200, index)
                    .on("/objects/" + sha1(a).substring(0, 2) + "/" + sha1(a), 200, a)
                    .on("/objects/" + sha1(b).substring(0, 2) + "/" + sha1(b), 200, "wrong");
            IOException e = assertThrows(IOException.class,
                    () -> AssetsInstaller.ensure(dir, "stub", store.url("/indexes/stub.json"), sha1(index), QUIET));
            assertTrue(e.getMessage().contains(sha1(b)), e.getMessage());
            // Replacing the route fixes the object. The second ensure then completes, leaving the
            // index and the good objects on disk.
            store.on("/objects/" + sha1(b).substring(0, 2) + "/" + sha1(b), 200, b);
            AssetsInstaller.ensure(dir, "stub", store.url("/indexes/stub.json"), sha1(index), QUIET);
            assertEquals(a, new String(Files.readAllBytes(dir.resolve("objects/" + sha1(a).substring(0, 2) + "/" + sha1(a))), StandardCharsets.UTF_8));
            assertTrue(Files.isRegularFile(dir.resolve("indexes/stub.json")));
        } finally {
            // Cleared in finally, so a failing assertion does not leave the property set for other
            // tests.
            System.clearProperty("dalvonix.assetsUrl");
        }
    }

    @Test
    void javaDownloadOnlyOnWindows() {
        IOException e = assertThrows(IOException.class, () -> JavaInstaller.ensure(17, dir.resolve("java/17"), QUIET));
        assertTrue(e.getMessage().contains("game.java"));
    }
}
