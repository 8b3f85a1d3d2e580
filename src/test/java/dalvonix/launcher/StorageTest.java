/*
 * Round-trips the launcher's three stored files through a JUnit temporary directory. Settings
 * written by save come back from load with the same values. A session saved to a path loads with
 * the same fields. Device keys put by one DeviceKeys instance are visible to a fresh instance on
 * the same file. The second test writes a truncated settings file and a session without its token,
 * and checks that loading falls back to defaults or to null instead of throwing.
 */
package dalvonix.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dalvonix.launcher.auth.DeviceKeys;
import dalvonix.launcher.auth.Session;

/** What Settings, Session and DeviceKeys write reads back the same; broken files fall back. */
class StorageTest {

    @TempDir
    Path dir;

    @Test
    void savedFilesReadBack() {
        Settings s = Settings.load(dir);
        // Quotes and Cyrillic letters in the login check that the writer escapes quotes and keeps
        // non-ASCII text intact across save and load.
        s.lastLogin = "Игрок \"1\"";
        s.ramMb = 6144;
        s.fullscreen = true;
        s.autoConnect = false;
        s.afterLaunch = Settings.AfterLaunch.CLOSE;
        s.save();
        Settings r = Settings.load(dir);
        assertEquals("Игрок \"1\"", r.lastLogin);
        assertEquals(6144, r.ramMb);
        assertTrue(r.fullscreen);
        assertFalse(r.autoConnect);
        assertEquals(Settings.AfterLaunch.CLOSE, r.afterLaunch);

        // The backslash in the token checks that backslashes are escaped when the session file is
        // written.
        new Session("Steve", "abc", "tok\\en", false).save(dir.resolve("session.json"));
        Session back = Session.load(dir.resolve("session.json"));
        assertEquals("Steve", back.username);
        assertEquals("tok\\en", back.accessToken);

        String token = Loopback.repeat("ab", 32);
        new DeviceKeys(dir.resolve("devices.json")).put("Steve", "steve@mail.test", token);
        DeviceKeys keys = new DeviceKeys(dir.resolve("devices.json"));
        // The key stored for the mixed-case address is found despite the leading space and the
        // upper-case letters, so lookups trim and ignore case.
        assertEquals(token, keys.get(" STEVE@mail.test"));
        // forget removes an entry by its token value. Once the only entry is gone the file itself
        // is deleted, as the last assertion shows.
        keys.forget(token);
        assertNull(new DeviceKeys(dir.resolve("devices.json")).get("steve"));
        assertFalse(Files.exists(dir.resolve("devices.json")));
    }

    @Test
    void brokenFilesFallBack() throws Exception {
        Files.write(dir.resolve("settings.json"), "{\"ramMb\": 2048, \"width\": ".getBytes(StandardCharsets.UTF_8));
        // The file is cut off in the middle of a value, so load discards even the ramMb it could
        // have read and returns the default of 4096.
        assertEquals(4096, Settings.load(dir).ramMb);
        Files.write(dir.resolve("session.json"), "{\"username\":\"Steve\",\"uuid\":\"abc\"}".getBytes(StandardCharsets.UTF_8));
        // A session with no accessToken counts as broken and loads as null, exactly like a file
        // that does not exist.
        assertNull(Session.load(dir.resolve("session.json")));
        assertNull(Session.load(dir.resolve("missing.json")));
    }
}
