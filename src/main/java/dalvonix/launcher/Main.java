/*
 * Starts the launcher: a "generate-manifest" command runs the manifest generator instead;
 * otherwise it loads the configuration, starts logging, lets self-update hand off, takes a
 * single-instance file lock in the data folder and opens the main window on the Swing event
 * thread. The lock sits in a static field until releaseLock is called, and it is taken only after
 * the handoff check, so an instance that hands off never holds it.
 */
package dalvonix.launcher;

import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import dalvonix.launcher.tools.ManifestGenerator;
import dalvonix.launcher.ui.LauncherFrame;
import dalvonix.launcher.update.SelfUpdate;
import dalvonix.launcher.util.Log;

/** Точка входа: общие настройки UI, разбор конфигурации, единственность экземпляра. */
public final class Main {

    public static void main(String[] args) {
        // Drops the first argument, so "generate-manifest a b" gives the generator {a, b}, and no
        // window is created.
        if (args.length > 0 && args[0].equals("generate-manifest")) {
            String[] rest = new String[args.length - 1];
            System.arraycopy(args, 1, rest, 0, rest.length);
            ManifestGenerator.main(rest);
            return;
        }

        // These are set before the look and feel and any Swing component are created.
        System.setProperty("awt.useSystemAAFontSettings", "lcd");
        System.setProperty("swing.aatext", "true");
        System.setProperty("sun.java2d.d3d", "false");
        try {
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception ignored) {
        }

        LauncherConfig config;
        try {
            // A missing embedded file, a failed read, a non-numeric port or an empty auth.url in
            // site mode ends startup with a dialog showing the error message.
            config = LauncherConfig.load();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e.getMessage(), "Ошибка настроек лаунчера", JOptionPane.ERROR_MESSAGE);
            return;
        }
        Log.init(config.dataDir());

        // Самообновление: true — работу продолжает другая копия лаунчера, текущая завершается.
        if (SelfUpdate.handoff(config, args)) return;

        Log.info("Лаунчер " + LauncherConfig.LAUNCHER_VERSION + ", Java " + System.getProperty("java.version")
                + ", настройки: " + config.sourceDescription + ", папка лаунчера: " + config.rootDir());
        if (!acquireLock(config.dataDir())) {
            JOptionPane.showMessageDialog(null, "Лаунчер уже запущен.", config.projectName,
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> Log.error("Необработанная ошибка в " + t.getName(), e));
        SwingUtilities.invokeLater(() -> new LauncherFrame(config).setVisible(true));
    }

    private static FileLock instanceLock;

    /** Блокировка файлом не даёт запустить два лаунчера с одной папкой данных. */
    private static boolean acquireLock(Path dataDir) {
        RandomAccessFile file = null;
        try {
            Files.createDirectories(dataDir);
            // The file stays open while locked, because closing its channel releases the lock.
            file = new RandomAccessFile(dataDir.resolve("launcher.lock").toFile(), "rw");
            // Несколько повторов: предыдущий экземпляр мог ещё не освободить файл.
            for (int i = 0; i < 10 && instanceLock == null; i++) {
                // tryLock returns null while another process holds the lock; ten tries with a 300
                // ms pause after each failure give an earlier instance about three seconds to
                // exit.
                instanceLock = file.getChannel().tryLock();
                if (instanceLock == null) Thread.sleep(300);
            }
            if (instanceLock == null) file.close();
            return instanceLock != null;
        } catch (Exception e) {
            try {
                if (file != null) file.close();
            } catch (Exception ignored) {
            }
            // Any error while creating the folder or locking, including an interrupted sleep, lets
            // startup continue without a lock.
            return true;
        }
    }

    public static void releaseLock() {
        try {
            if (instanceLock != null) {
                instanceLock.release();
                instanceLock.channel().close();
            }
        } catch (Exception ignored) {
        }
    }
}
