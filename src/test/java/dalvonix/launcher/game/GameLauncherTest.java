/*
 * Checks how GameLauncher turns a Manifest, a Session and Settings into a Java command line and a
 * running process. The config helper sets the system property that picks the game's Java, then
 * builds a LauncherConfig from key/value pairs. The manifest helper builds a minimal launch.json
 * whose main class is FakeProgram, with one classpath jar that each test writes. The tests cover
 * version-dependent arguments, the auth agent, missing classpath files, crash report lookup and
 * version comparison.
 */
package dalvonix.launcher.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dalvonix.launcher.FakeProgram;
import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.Loopback;
import dalvonix.launcher.Settings;
import dalvonix.launcher.auth.Session;
import dalvonix.launcher.update.Manifest;

class GameLauncherTest {

    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        // Without this, properties set through config would carry over into the next test.
        Loopback.clearSettings();
    }

    private LauncherConfig config(String... pairs) throws Exception {
        // Set before the config is built, so the launcher starts the Java that FakeProgram.java()
        // returns.
        System.setProperty("dalvonix.game.java", FakeProgram.java());
        return Loopback.config(pairs);
    }

    private static Manifest manifest(String mc, String extra) {
        // extra is spliced in just before the closing brace, so a non-empty value must begin with
        // a comma, as in ,"jvmArgs":[...].
        return Manifest.fromLaunchJson("{\"minecraftVersion\":\"" + mc + "\",\"mainClass\":\"" + FakeProgram.class.getName()
                + "\",\"classpath\":[\"libraries/game.jar\"]" + extra + "}");
    }

    /**
     * A 32-hex uuid with offline false, so this counts as a site session in the agent and userType
     * checks.
     */
    private static final Session SITE = new Session("Steve", "0123456789abcdef0123456789abcdef", "token", false);

    @Test
    void launchRunsTheGameWithItsLog() throws Exception {
        FakeProgram.jar(dir.resolve("libraries/game.jar"));
        GameLauncher g = new GameLauncher(config(), dir, dir.resolve("assets"), null, "127.0.0.1", 25566);
        Process p = g.launch(manifest("1.7.10", ""), SITE, Settings.load(dir));
        // An exit code of 0 shows the program ran to its end.
        assertEquals(0, p.waitFor());
        String log = new String(Files.readAllBytes(g.logFile()), StandardCharsets.UTF_8);
        // The launcher writes the program's output to logFile; the program lists its arguments
        // joined by ", ".
        assertTrue(log.contains("--username, Steve"), log);
        assertTrue(log.contains("--server, 127.0.0.1, --port, 25566"), log);
    }

    @Test
    void commandLineRules() throws Exception {
        FakeProgram.jar(dir.resolve("libraries/game.jar"));
        Settings st = Settings.load(dir);
        GameLauncher g = new GameLauncher(config(), dir, dir.resolve("assets"), null, "mc.test", 25565);

        // 1.7.10 is treated as a legacy version. It gets --userProperties and the fml flag, a
        // window size when not fullscreen, and UTF-8 file encoding by default.
        List<String> legacy = g.buildCommand(manifest("1.7.10", ""), SITE, st);
        assertTrue(legacy.contains("--userProperties") && legacy.contains("-Dfml.ignorePatchDiscrepancies=true"));
        assertTrue(legacy.contains("--width") && !legacy.contains("--fullscreen"));
        assertEquals("mojang", legacy.get(legacy.indexOf("--userType") + 1));
        assertTrue(legacy.contains("-Dfile.encoding=UTF-8"));

        st.fullscreen = true;
        st.autoConnect = false;
        // For 1.21.1 the legacy arguments are gone. The manifest's own -Dfile.encoding replaces
        // the default instead of adding a second one.
        List<String> modern = g.buildCommand(manifest("1.21.1", ",\"jvmArgs\":[\"-Dfile.encoding=Cp1251\"]"), SITE, st);
        // With autoConnect off, no server arguments of either kind are added.
        assertFalse(modern.contains("--userProperties") || modern.contains("--quickPlayMultiplayer") || modern.contains("--server"));
        assertTrue(modern.contains("--fullscreen") && !modern.contains("--width"));
        assertFalse(modern.contains("-Dfile.encoding=UTF-8"));
        assertTrue(modern.contains("-Dfile.encoding=Cp1251"));
        st.autoConnect = true;
        // With autoConnect on for a modern version, the server goes to --quickPlayMultiplayer as
        // host:port instead of --server and --port.
        List<String> quick = g.buildCommand(manifest("1.21.1", ""), SITE, st);
        assertEquals("mc.test:25565", quick.get(quick.indexOf("--quickPlayMultiplayer") + 1));

        // The game directory does not exist, so both classpath jars are missing and the message
        // counts them as (2).
        IOException missing = assertThrows(IOException.class, () -> new GameLauncher(config(), dir.resolve("none"))
                .buildCommand(Manifest.fromLaunchJson("{\"classpath\":[\"a.jar\",\"b.jar\"]}"), SITE, st));
        assertTrue(missing.getMessage().contains("(2)"), missing.getMessage());
    }

    @Test
    void authAgentOnlyForSiteSessions() throws Exception {
        FakeProgram.jar(dir.resolve("libraries/game.jar"));
        Settings st = Settings.load(dir);
        Files.write(dir.resolve("injector.jar"), new byte[]{1});
        // The agent is added only when both the injector path and the yggdrasil URL are set; its
        // argument is the jar path, then "=", then the URL.
        LauncherConfig cfg = config("auth.injector", dir.resolve("injector.jar").toString(), "auth.yggdrasilUrl", "http://127.0.0.1:1/ygg");
        GameLauncher g = new GameLauncher(cfg, dir, dir, null, "", 25565);
        assertTrue(g.buildCommand(manifest("1.7.10", ""), SITE, st)
                .contains("-javaagent:" + dir.resolve("injector.jar") + "=http://127.0.0.1:1/ygg"));
        // An offline session gets no agent, and its userType is legacy.
        Session offline = new Session("Steve", "0123", "0", true);
        assertFalse(String.join(" ", g.buildCommand(manifest("1.7.10", ""), offline, st)).contains("-javaagent"));
        assertEquals("legacy", g.buildCommand(manifest("1.7.10", ""), offline, st).get(
                g.buildCommand(manifest("1.7.10", ""), offline, st).indexOf("--userType") + 1));
        // Clears auth.yggdrasilUrl left by the previous config, so only the injector is set next.
        clear();
        GameLauncher noYgg = new GameLauncher(config("auth.injector", dir.resolve("injector.jar").toString()), dir, dir, null, "", 25565);
        assertFalse(String.join(" ", noYgg.buildCommand(manifest("1.7.10", ""), SITE, st)).contains("-javaagent"));
        clear();
        // When the injector jar is absent, buildCommand fails with IOException instead of starting
        // the game without the agent.
        GameLauncher gone = new GameLauncher(config("auth.injector", dir.resolve("gone.jar").toString(),
                "auth.yggdrasilUrl", "http://127.0.0.1:1/ygg"), dir, dir, null, "", 25565);
        assertThrows(IOException.class, () -> gone.buildCommand(manifest("1.7.10", ""), SITE, st));
    }

    @Test
    void newestCrashReportSinceLaunch() throws Exception {
        GameLauncher g = new GameLauncher(config(), dir);
        // With no crash-reports folder, the lookup returns null.
        assertNull(g.crashReportSince(0));
        Path reports = Files.createDirectories(dir.resolve("crash-reports"));
        for (int i = 1; i <= 3; i++) {
            Path p = Files.write(reports.resolve("crash-" + i + ".txt"), new byte[]{1});
            // The modification times are 100000, 200000 and 300000 ms.
            Files.setLastModifiedTime(p, FileTime.fromMillis(i * 100_000L));
        }
        // Since 150000 only crash-2 and crash-3 qualify; the newest, crash-3, is returned.
        assertEquals("crash-3.txt", g.crashReportSince(150_000).getFileName().toString());
        // 400000 is later than every report, so nothing is found.
        assertNull(g.crashReportSince(400_000));
        // Parts are compared as numbers, so 5 < 10 makes 2.5.0 less than 2.10; a trailing zero
        // part does not make 1.20 less than 1.20.0.
        assertTrue(GameLauncher.versionLess("2.5.0", "2.10") && !GameLauncher.versionLess("1.20", "1.20.0"));
    }
}
