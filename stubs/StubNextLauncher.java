// Stand-in for the next launcher version (not the launcher): the jar that latest.json offers.
// Started by the self-update, it writes down that it ran, with its arguments and the handoff
// marker, into next-launcher.txt in the launcher's root folder (dalvonix.root) and exits.

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public final class StubNextLauncher {

    public static void main(String[] args) throws Exception {
        String line = "next launcher ran, handoff from " + System.getProperty("dalvonix.handoff")
                + ", arguments " + Arrays.toString(args) + "\n";
        Files.write(Paths.get(System.getProperty("dalvonix.root", "."), "next-launcher.txt"),
                line.getBytes(StandardCharsets.UTF_8));
        System.out.print(line);
    }
}
