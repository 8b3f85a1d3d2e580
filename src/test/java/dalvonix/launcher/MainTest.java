/*
 * Runs the real Main in-process and checks that start-up problems end in a message dialog.
 * dialogOf starts Main.main on its own thread, polls for the first dialog, keeps its text and
 * closes it so main can return. The second test starts another launcher in a separate JVM on the
 * same data folder and expects the in-process one to refuse to run.
 */
package dalvonix.launcher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dalvonix.launcher.kit.Waits;

/** The start: a bad setting and a second copy end in their dialogs; the log goes to the data folder. */
class MainTest {

    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        // Clears dalvonix.root and any override a failed test left behind.
        Loopback.clearSettings();
    }

    /** Runs Main.main until it shows a dialog, returns the dialog's message and closes it. */
    static String dialogOf(String... args) throws Exception {
        // A daemon thread, so a main that never returns cannot keep the test JVM running.
        Thread main = new Thread(() -> Main.main(args));
        main.setDaemon(true);
        main.start();
        // A one-slot array lets the polling lambda hand back the message.
        String[] message = new String[1];
        Waits.until("a dialog", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    // Takes the content pane's first component to be the JOptionPane of a standard
                    // message dialog.
                    JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    message[0] = String.valueOf(pane.getMessage());
                    // Disposed on the Swing event thread, which releases the waiting main thread.
                    SwingUtilities.invokeLater(w::dispose);
                    return true;
                }
            }
            return false;
        });
        // Waits up to 5 s for main to finish after its dialog closes.
        main.join(5000);
        return message[0];
    }

    @Test
    void badSettingAndSecondCopyRefused() throws Exception {
        // Keeps all data in the temporary folder.
        System.setProperty("dalvonix.root", dir.toString());
        System.setProperty("dalvonix.server.port", "abc");
        // The dialog must quote the bad port value.
        assertTrue(dialogOf().contains("abc"));
        // Removed so the second part starts with valid settings.
        System.clearProperty("dalvonix.server.port");

        // Another launcher holds the data folder.
        Process first = new ProcessBuilder(FakeProgram.java(), "-Ddalvonix.root=" + dir, "-cp",
                System.getProperty("java.class.path"), Main.class.getName()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("first.log").toFile()).start();
        // The first copy runs in its own JVM with the same classpath and data folder, its output
        // going to first.log.
        try {
            // The data folder is the launcher subfolder of the root.
            Path log = dir.resolve("launcher/launcher.log");
            // A log line mentioning the servers shows the first copy is past its start and holds
            // the folder.
            Waits.until("first copy started", () -> Files.exists(log)
                    && new String(Files.readAllBytes(log), StandardCharsets.UTF_8).contains("Серверы:"));
            // The in-process copy must refuse with exactly this text.
            assertTrue(dialogOf().equals("Лаунчер уже запущен."));
        } finally {
            // Ends the child JVM even when the checks fail.
            first.destroy();
        }
    }

}
