/*
 * Runs the generate-manifest command through Main.main and through ManifestGenerator.run, on a
 * client folder in a temp dir. The template supplies the version, main class and classpath. It
 * also lists excluded folders, extra files copied from outside the client, and external files that
 * clients fetch from a URL. With --objects, every file the manifest serves is copied into a store
 * keyed by the first two hex characters of its SHA-256 and then the full hash. The refusal test
 * covers a classpath entry missing from the client and a path listed both as synced and as
 * no-overwrite.
 */
package dalvonix.launcher.tools;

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
import dalvonix.launcher.Main;
import dalvonix.launcher.update.Manifest;
import dalvonix.launcher.util.Hashing;

class GenerateManifestTest {

    @TempDir
    Path dir;


    @Test
    void mainWritesManifestAndObjects() throws Exception {
        Path client = dir.resolve("client");
        Loopback.write(client.resolve("libraries/a.jar"), "a");
        Loopback.write(client.resolve("mods/b.jar"), "b");
        // Neither logs/latest.log nor the excluded skip/x.txt ends up in the manifest, which lists
        // only three files.
        Loopback.write(client.resolve("logs/latest.log"), "log");
        Loopback.write(client.resolve("skip/x.txt"), "x");
        Loopback.write(dir.resolve("extra/readme.txt"), "extra");
        Loopback.write(dir.resolve("tpl.json"), "{\"version\":\"7\",\"mainClass\":\"game.Main\",\"classpath\":[\"libraries/a.jar\"],"
                + "\"exclude\":[\"skip\"],\"extraFiles\":[{\"path\":\"docs/readme.txt\",\"source\":\"extra/readme.txt\"}],"
                + "\"externalFiles\":[{\"path\":\"mods/b.jar\",\"url\":\"https://cdn.test/b.jar\"}]}");
        // An object cut short by an earlier, interrupted run is copied again.
        String sha = Hashing.sha256(client.resolve("libraries/a.jar"));
        Path obj = dir.resolve("store/objects/" + sha.substring(0, 2) + "/" + sha);
        // An empty file sits at the right hash path, so the generator must not trust its presence
        // alone.
        Loopback.write(obj, "");
        Main.main(new String[]{"generate-manifest", client.toString(), dir.resolve("out/manifest.json").toString(),
                dir.resolve("tpl.json").toString(), "--objects", dir.resolve("store").toString()});

        Manifest m = Manifest.parse(new String(Files.readAllBytes(dir.resolve("out/manifest.json")), StandardCharsets.UTF_8));
        assertEquals("7", m.version);
        assertTrue(m.contentAddressed);
        assertEquals(3, m.files.size());
        // The extra file comes first and the external one third, consistent with ordering by path.
        assertEquals("docs/readme.txt", m.files.get(0).path);
        assertEquals("https://cdn.test/b.jar", m.files.get(2).url);
        // The stale object now holds the real content.
        assertEquals("a", new String(Files.readAllBytes(obj), StandardCharsets.UTF_8));
        String external = Hashing.sha256(client.resolve("mods/b.jar"));
        // External files are not copied into the store, because clients download them from their
        // own URL.
        assertTrue(Files.notExists(dir.resolve("store/objects/" + external.substring(0, 2) + "/" + external)));
    }

    @Test
    void generatorRefusals() throws Exception {
        Path client = dir.resolve("client");
        Loopback.write(client.resolve("mods/a.cfg"), "cfg");
        Loopback.write(dir.resolve("t1.json"), "{\"classpath\":[\"libraries/missing.jar\"]}");
        // The error names the classpath entry that is missing from the client.
        assertTrue(assertThrows(IOException.class, () -> ManifestGenerator.run(client, dir.resolve("m.json"),
                dir.resolve("t1.json"))).getMessage().contains("libraries/missing.jar"));
        // mods/a.cfg is both in a synced folder and marked no-overwrite, which the generator
        // refuses.
        Loopback.write(dir.resolve("t2.json"), "{\"classpath\":[\"mods/a.cfg\"],\"syncDirs\":[\"mods\"],\"noOverwrite\":[\"mods/a.cfg\"]}");
        assertTrue(assertThrows(IOException.class, () -> ManifestGenerator.run(client, dir.resolve("m.json"),
                dir.resolve("t2.json"))).getMessage().contains("одновременно"));
    }
}
