/*
 * Tests how LauncherConfig.load combines its sources: the built-in defaults, an external
 * properties file named by -Ddalvonix.config and single -Ddalvonix.* overrides. Each test writes
 * its file into a fresh temporary folder, and the system properties are cleared after each test
 * because they are shared by the whole JVM.
 */
package dalvonix.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherConfigTest {

    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        // System properties outlive the test, so leftovers would change what load returns in later
        // tests.
        Loopback.clearSettings();
    }

    private Path external(String text) throws Exception {
        // Every call overwrites the same file and repoints dalvonix.config at it, so each settings
        // case is seen alone.
        Path f = dir.resolve("launcher.properties");
        Files.write(f, text.getBytes(StandardCharsets.UTF_8));
        System.setProperty("dalvonix.config", f.toString());
        return f;
    }

    @Test
    void embeddedThenExternalThenOverrides() throws Exception {
        // With no external file and no overrides, load falls back to the built-in settings.
        LauncherConfig embedded = LauncherConfig.load();
        assertEquals(LauncherConfig.AuthMode.OFFLINE, embedded.authMode);
        assertEquals("встроенные настройки", embedded.sourceDescription);

        Path f = external("auth.mode=site\nauth.url=https://site.test/api/auth/login\n"
                + "auth.refreshUrl=https://site.test/api/auth/refresh\nservers.url=https://site.test/files/servers.json\n"
                + "game.dir=game\nserver.name=Привет\nserver.port=25566\n");
        // Set after the file that says 25566, to show a -D value wins over the file.
        System.setProperty("dalvonix.server.port", "25570");
        LauncherConfig c = LauncherConfig.load();
        assertEquals(LauncherConfig.AuthMode.SITE, c.authMode);
        // Neither URL is in the file; the test expects both to follow from the site's address.
        assertEquals("https://site.test/api/launcher", c.walletUrl);
        assertEquals("https://site.test/files/latest.json", c.updateUrl);
        // A relative game.dir is expected to resolve against the settings file's folder.
        assertEquals(dir.resolve("game").toString(), c.gameDirOverride);
        // The Cyrillic value must come back intact, so the file is read as UTF-8.
        assertEquals("Привет", c.serverName);
        assertEquals(25570, c.serverPort);
        assertEquals("DalvoNix", c.projectName);
        // The source description is the file's absolute, normalized path.
        assertEquals(f.toAbsolutePath().normalize().toString(), c.sourceDescription);
    }

    @Test
    void badSettingsRefused() throws Exception {
        external("auth.mode=site\n");
        // Site login without auth.url is refused with exactly this message.
        assertEquals("Не задан auth.url", assertThrows(IllegalStateException.class, LauncherConfig::load).getMessage());
        external("update.enabled=false\n");
        // With updates off, the error must name local.launchJson.
        assertTrue(assertThrows(IllegalStateException.class, LauncherConfig::load).getMessage().contains("local.launchJson"));
        external("server.port=abc\n");
        // A non-numeric port surfaces as NumberFormatException, not as IllegalStateException.
        assertThrows(NumberFormatException.class, LauncherConfig::load);
    }
}
