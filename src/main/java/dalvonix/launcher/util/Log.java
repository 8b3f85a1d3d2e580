/*
 * Writes timestamped INFO and ERROR lines to stderr and, once init has opened it, appends the same
 * lines to launcher.log. init and write share the class lock, so lines from several threads do not
 * interleave and the writer is never swapped in the middle of a line. Before init, or when the
 * file could not be opened, logging goes to stderr only.
 */
package dalvonix.launcher.util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Журнал лаунчера: stderr и, после {@link #init}, launcher.log в папке данных. */
public final class Log {

    /**
     * Null until init succeeds; while null, write skips the file.
     */
    private static Writer file;

    private Log() {
    }

    public static synchronized void init(Path dataDir) {
        try {
            // Creates the data folder if needed; the log is opened to append, so earlier runs stay
            // in the file.
            Files.createDirectories(dataDir);
            file = new OutputStreamWriter(Files.newOutputStream(dataDir.resolve("launcher.log"),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // An unopenable log is reported on stderr but does not stop the program.
            System.err.println("launcher.log не открыт: " + e.getMessage());
        }
    }

    public static void info(String message) {
        write("INFO  " + message);
    }

    public static void error(String message, Throwable t) {
        StringWriter trace = new StringWriter();
        // With a null t the trace stays empty, so the line is just the message followed by a line
        // break.
        if (t != null) t.printStackTrace(new PrintWriter(trace));
        write("ERROR " + message + System.lineSeparator() + trace.toString().trim());
    }

    private static synchronized void write(String line) {
        // A new SimpleDateFormat per line, because a shared one is not thread-safe.
        String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + line;
        System.err.println(text);
        if (file == null) return;
        try {
            file.write(text + System.lineSeparator());
            // Flushed after every line so the file is complete up to the last message even if the
            // process ends abruptly.
            file.flush();
        } catch (IOException ignored) {
        }
    }
}
