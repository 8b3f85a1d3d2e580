// Stand-in for the game client (not the game): the manifests' main class. It prints the
// arguments it got (the launcher sends them to logs/launcher-game.log), stays up a few seconds so
// the launcher hides, then exits 0. When the file "crash-next" is in its folder it removes it,
// writes a crash report into crash-reports/ and exits 1.

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public final class StubGame {

    public static void main(String[] args) throws Exception {
        System.out.println("Game stand-in started in " + Paths.get("").toAbsolutePath());
        System.out.println("JVM options: " + java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments());
        System.out.println("Arguments: " + Arrays.toString(args));
        Path flag = Paths.get("crash-next");
        if (Files.deleteIfExists(flag)) {
            Path dir = Files.createDirectories(Paths.get("crash-reports"));
            Path report = dir.resolve("crash-" + System.currentTimeMillis() + "-client.txt");
            Files.write(report, ("---- Crash Report (stand-in) ----\nArguments: " + Arrays.toString(args) + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            System.out.println("Crashed: " + report);
            System.exit(1);
        }
        // Stays up a fixed time, stub.gameSeconds (default 5), where the real client runs until
        // the player quits.
        Thread.sleep(Long.getLong("stub.gameSeconds", 5) * 1000);
        System.out.println("Game stand-in exits");
    }
}
