/*
 * Exercises SelfUpdate end to end against a Loopback HTTP server on this machine. Each test serves
 * a latest.json, its .sig and a jar, points LauncherConfig at them through JVM system properties,
 * then drives check, download and handoff in that order, since download needs the Release that
 * check returns and handoff looks for the jars that download stored. The signing key pair is made
 * per test and only its public half reaches the config, so a signature made with any other pair
 * must fail. Loopback.clearSettings runs after every test.
 */
package dalvonix.launcher.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dalvonix.launcher.FakeProgram;
import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.Loopback;
import dalvonix.launcher.kit.Waits;
import dalvonix.launcher.util.Hashing;

class SelfUpdateTest {

    /**
     * JUnit makes a new empty folder for each test; it is the launcher root, so the update store
     * and ran.txt both land inside it and go away afterwards.
     */
    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        Loopback.clearSettings();
    }

    /**
     * System properties are JVM-wide, so these values stay visible to the rest of the run; they
     * are set before LauncherConfig.load so the config it builds sees them. The servers URL comes
     * from the running Loopback because its port is only known once it has started.
     */
    private LauncherConfig config(Loopback site, KeyPair keys) throws Exception {
        System.setProperty("dalvonix.exe", dir.resolve("DalvoNix.exe").toString());
        System.setProperty("dalvonix.root", dir.toString());
        System.setProperty("dalvonix.servers.url", site.url("/files/servers.json"));
        System.setProperty("dalvonix.sign.publicKey", Loopback.publicKey(keys));
        return LauncherConfig.load();
    }

    @Test
    void checkDownloadAndHandOff() throws Exception {
        KeyPair keys = Loopback.keys();
        byte[] jar = Files.readAllBytes(FakeProgram.jar(dir.resolve("build/next.jar")));
        String sha = Hashing.sha256(dir.resolve("build/next.jar"));
        // The literal URL in this text is swapped for the server's jar address once the Loopback
        // is open; sha256 and size come from the very bytes that route serves, so the download
        // must pass both checks.
        String latest = "{\"version\":\"2.6.0\",\"jar\":{\"url\":\"URL\",\"sha256\":\"" + sha + "\",\"size\":" + jar.length + "}}";
        try (Loopback site = new Loopback()) {
            latest = latest.replace("URL", site.url("/files/launcher.jar"));
            // The .sig is made with the same pair whose public key config passes on, so check
            // accepts this latest.json.
            site.on("/files/latest.json", 200, latest).on("/files/latest.json.sig", 200, Loopback.sign(keys, latest))
                    .on("/files/launcher.jar", 200, jar);
            LauncherConfig cfg = config(site, keys);
            SelfUpdate.Release rel = SelfUpdate.check(cfg);
            assertEquals("2.6.0", rel.version);
            Path got = SelfUpdate.download(cfg, rel, done -> { });
            // The stored file is named after the release version: launcher-2.6.0.jar for 2.6.0.
            assertEquals("launcher-2.6.0.jar", got.getFileName().toString());

            // An older jar beside the new one, written before the handoff so the later start can
            // be seen to delete it.
            Path stale = Files.write(got.resolveSibling("launcher-2.4.0.jar"), new byte[]{1});
            // true here means the downloaded jar was started with the given arguments; the test
            // then waits until that program writes them to ran.txt in the root, as [--from-test].
            assertTrue(SelfUpdate.handoff(cfg, new String[]{"--from-test"}));
            Path ran = dir.resolve("ran.txt");
            Waits.until("the new launcher's arguments in ran.txt",
                    () -> Files.exists(ran) && Loopback.read(ran).equals("[--from-test]"));

            // The next start after the handoff: stale jars go, the newer one stays.
            System.setProperty("dalvonix.handoff", "2.5.0");
            // With dalvonix.handoff set, handoff is expected to start nothing and return false
            // even though 2.6.0 is newer than 2.5.0, while still deleting launcher-2.4.0.jar.
            assertFalse(SelfUpdate.handoff(cfg, new String[0]));
            assertFalse(Files.exists(stale));
            assertTrue(Files.exists(got));
        }
    }

    /**
     * Three refusals in one test: a foreign signature, a download shorter than its declared size,
     * and a stored jar whose .sha256 file does not match it.
     */
    @Test
    void unsignedTamperedOrShortIsNoUpdate() throws Exception {
        KeyPair keys = Loopback.keys();
        String latest = "{\"version\":\"2.6.0\",\"jar\":{\"url\":\"http://127.0.0.1:1/x.jar\",\"sha256\":\""
                + Loopback.repeat("a", 64) + "\"}}";
        try (Loopback site = new Loopback()) {
            // Loopback.keys() makes a fresh pair, not the one config was given, so the signature
            // cannot verify and check answers null rather than throwing.
            site.on("/files/latest.json", 200, latest).on("/files/latest.json.sig", 200, Loopback.sign(Loopback.keys(), latest));
            LauncherConfig cfg = config(site, keys);
            assertNull(SelfUpdate.check(cfg));

            site.on("/files/launcher.jar", 200, "short");
            // The hash matches the five bytes served, but the declared size is 999, so only the
            // size check can fail this download.
            SelfUpdate.Release rel = new SelfUpdate.Release("2.7.0", site.url("/files/launcher.jar"),
                    Hashing.hex(Hashing.sha256().digest("short".getBytes(StandardCharsets.UTF_8))), 999);
            assertThrows(IOException.class, () -> SelfUpdate.download(cfg, rel, done -> { }));
            Path store = dir.resolve("launcher/launcher-updates");
            // A failed download leaves neither the finished jar nor its .part file behind.
            assertFalse(Files.exists(store.resolve("launcher-2.7.0.jar")) || Files.exists(store.resolve("launcher-2.7.0.jar.part")));

            // A jar with a recorded digest that is not its own; handoff is expected to refuse it
            // and return false instead of starting it.
            Files.write(store.resolve("launcher-2.8.0.jar"), new byte[]{1});
            Files.write(store.resolve("launcher-2.8.0.jar.sha256"), Loopback.repeat("0", 64).getBytes(StandardCharsets.US_ASCII));
            assertFalse(SelfUpdate.handoff(cfg, new String[0]));
        }
    }
}
