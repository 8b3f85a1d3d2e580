package dalvonix.launcher;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * The program the tests start as the game or as a newer launcher: prints its arguments, notes in
 * dalvonix.root/ran.txt that it ran, and crashes with a report when "crash-next" is in its folder,
 * a second after its start, as a game does: the launcher counts only reports made after it noted
 * the start.
 */
public final class FakeProgram {

    public static void main(String[] args) throws Exception {
        System.out.println("args " + Arrays.toString(args));
        String root = System.getProperty("dalvonix.root");
        // Written before the crash check, so ran.txt exists even for a run that then crashes.
        if (root != null) Files.write(Paths.get(root, "ran.txt"), Arrays.toString(args).getBytes(StandardCharsets.UTF_8));
        // "crash-next" is looked up in the working directory and deleted, so only the next start
        // crashes.
        if (Files.deleteIfExists(Paths.get("crash-next"))) {
            Thread.sleep(1000);
            Files.createDirectories(Paths.get("crash-reports"));
            Files.write(Paths.get("crash-reports", "crash-1.txt"), "crash".getBytes(StandardCharsets.UTF_8));
            // Exit code 3 marks the crash run as a failure.
            System.exit(3);
        }
        // Without -Dfake.millis the program ends at once; with it, it stays alive that long.
        Thread.sleep(Long.getLong("fake.millis", 0));
    }

    /** A runnable jar holding this class. */
    public static Path jar(Path file) throws IOException {
        // Main-Class in the manifest lets the jar run with java -jar.
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, FakeProgram.class.getName());
        Files.createDirectories(file.getParent());
        // Only this class file is copied, read from the classpath as a resource.
        String name = FakeProgram.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file.toFile()), mf);
             InputStream in = FakeProgram.class.getResourceAsStream("/" + name)) {
            out.putNextEntry(new JarEntry(name));
            out.write(Loopback.readAll(in));
        }
        return file;
    }

    public static String java() {
        // The java executable of the JVM running the tests.
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }
}
