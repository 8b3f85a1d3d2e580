/*
 * Builds the settings screen as a two-column glass panel above a line showing the launcher version
 * and game folder. Each control writes straight into the shared Settings object and calls save()
 * on every change, so there is no separate apply step. The left column holds a memory slider whose
 * range comes from physical RAM, the window size fields and the fullscreen toggle. The right
 * column holds the launch toggles and the maintenance buttons.
 */
package dalvonix.launcher.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.Settings;
import dalvonix.launcher.ui.kit.Glass;
import dalvonix.launcher.ui.kit.Text;
import dalvonix.launcher.ui.kit.Theme;
import dalvonix.launcher.ui.kit.UiButton;
import dalvonix.launcher.ui.kit.UiField;
import dalvonix.launcher.ui.kit.UiSlider;
import dalvonix.launcher.ui.kit.UiToggle;

/**
 * Экран настроек.
 */
final class SettingsView extends JPanel {

    /**
     * These three buttons and the animations toggle get no listeners in this class.
     */
    final UiButton openFolder = new UiButton("Папка игры", UiButton.Kind.GHOST);
    final UiButton openLog = new UiButton("Журнал игры", UiButton.Kind.GHOST);
    final UiButton recheck = new UiButton("Перепроверить файлы", UiButton.Kind.GHOST);
    final UiToggle animations;

    SettingsView(LauncherConfig config, Settings st, Path gameDir) {
        super(new BorderLayout());
        setOpaque(false);
        setBorder(new EmptyBorder(14, 48, 16, 48));

        Glass panel = new Glass(new GridLayout(1, 2, 44, 0));
        panel.pad(26, 30, 24, 30);

        // ---- левая колонка: память и размер окна --------------------------
        Col left = new Col();

        int total = totalMemoryMb();
        // Leaves about 1.5 GB for the system, rounded down to 512 MB steps and clamped to 2–16 GB.
        // For example, 16384 MB total gives 14848, 3000 gives 2048, and an unknown total gives
        // 8192.
        int max = total > 0
                ? Math.max(2048, Math.min(16384, ((total - 1536) / 512) * 512))
                : 8192;
        JLabel ramValue = Text.pixel(gb(st.ramMb), 16f, Theme.ACCENT);
        // The slider moves in 512 MB steps from 1 GB up to the computed max and starts at the
        // saved value.
        UiSlider ram = new UiSlider(1024, max, 512, st.ramMb).recommended(4096, 6144);
        ram.onChange(v -> {
            st.ramMb = v;
            ramValue.setText(gb(v)); // мгновенный отклик
            // Saves on every change event the slider sends.
            st.save();
        });

        JPanel ramHead = new JPanel(new BorderLayout());
        ramHead.setOpaque(false);
        ramHead.add(Text.h2("Память для игры"), BorderLayout.WEST);
        ramHead.add(ramValue, BorderLayout.EAST);
        left.add(ramHead, true).gap(12);
        left.add(ram, true).gap(8);
        left.add(Text.small(
                (total > 0 ? "В системе " + gb(total) + ". " : "")
                        + "Для сборки рекомендуется 4–6 ГБ (зелёная зона)."), false).gap(26);

        left.add(Text.h2("Окно игры"), false).gap(12);
        JTextField wBox = UiField.text("1280");
        JTextField hBox = UiField.text("720");
        wBox.setText(String.valueOf(st.width));
        hBox.setText(String.valueOf(st.height));
        Dimension boxSize = new Dimension(96, 40);
        wBox.setPreferredSize(boxSize);
        hBox.setPreferredSize(boxSize);
        JLabel x = Text.body("×");
        x.setBorder(new EmptyBorder(0, 10, 0, 10));
        left.add(Col.row(0, wBox, x, hBox), true).gap(14);

        UiToggle fullscreen = new UiToggle(
                "Полноэкранный режим", "Размер окна тогда не используется", st.fullscreen);
        fullscreen.onChange(v -> {
            st.fullscreen = v;
            // The size fields are greyed out while fullscreen is on, because the size is not used
            // then.
            wBox.setEnabled(!v);
            hBox.setEnabled(!v);
            st.save();
        });
        // Sets the initial enabled state to match the saved fullscreen flag.
        wBox.setEnabled(!st.fullscreen);
        hBox.setEnabled(!st.fullscreen);
        left.add(fullscreen, true);

        // Shared by both fields: every edit re-parses both of them. Values that fail to parse or
        // are out of range keep the previous setting, so while "1280" is being typed, "12" and
        // "128" leave the width unchanged. save() runs on every edit either way.
        DocumentListener size = new DocumentListener() {
            void save() {
                int w = parse(wBox.getText(), st.width);
                int h = parse(hBox.getText(), st.height);
                // Accepted ranges are 640–7680 for width and 480–4320 for height.
                if (w >= 640 && w <= 7680) {
                    st.width = w;
                }
                if (h >= 480 && h <= 4320) {
                    st.height = h;
                }
                st.save();
            }

            public void insertUpdate(DocumentEvent e) { save(); }

            public void removeUpdate(DocumentEvent e) { save(); }

            public void changedUpdate(DocumentEvent e) { save(); }
        };
        wBox.getDocument().addDocumentListener(size);
        hBox.getDocument().addDocumentListener(size);

        // ---- правая колонка: поведение и обслуживание ---------------------
        Col right = new Col();
        right.add(Text.h2("Запуск"), false).gap(12);

        UiToggle connect = new UiToggle(
                "Сразу заходить на сервер", null, st.autoConnect);
        connect.onChange(v -> {
            st.autoConnect = v;
            st.save();
        });
        UiToggle hide = new UiToggle(
                "Скрывать лаунчер во время игры", "Иначе лаунчер закроется после запуска",
                st.afterLaunch == Settings.AfterLaunch.HIDE);
        hide.onChange(v -> {
            // The toggle maps to just two behaviours: on means HIDE and off means CLOSE.
            st.afterLaunch = v ? Settings.AfterLaunch.HIDE : Settings.AfterLaunch.CLOSE;
            st.save();
        });
        // No onChange is attached here, so this class never writes this toggle's value to st.
        animations = new UiToggle(
                "Анимация фона", "Выключите на слабом компьютере", st.animations);

        right.add(connect, true).gap(8);
        right.add(hide, true).gap(8);
        right.add(animations, true).gap(22);

        right.add(Text.h2("Обслуживание"), false).gap(12);
        right.add(Col.row(10, openFolder, openLog), false).gap(10);
        right.add(recheck, false).gap(8);
        right.add(Text.small(
                "Если игра не запускается — перепроверьте файлы."), false);

        panel.add(left);
        panel.add(right);
        add(panel, BorderLayout.NORTH);

        // ---- путь внизу ----------------------------------------------------
        JLabel path = Text.small(
                "Лаунчер " + LauncherConfig.LAUNCHER_VERSION + "   ·   " + gameDir);
        path.setForeground(Theme.DIM);
        path.setBorder(new EmptyBorder(10, 6, 0, 0));
        // The version and path line sits below the settings panel, which is placed at NORTH.
        add(path, BorderLayout.CENTER);
    }

    /**
     * Surrounding whitespace is ignored; text that is not a number returns the caller's current
     * setting.
     */
    private static int parse(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    static String gb(int mb) {
        // Whole gigabytes print without a fraction (4096 gives "4 ГБ"); otherwise one decimal is
        // shown, so 1536 gives 1.5 using the default locale's decimal separator.
        return mb % 1024 == 0 ? (mb / 1024) + " ГБ" : String.format("%.1f ГБ", mb / 1024.0);
    }

    /** Объём физической памяти в МБ через com.sun.management — если доступно. */
    static int totalMemoryMb() {
        try {
            java.lang.management.OperatingSystemMXBean os =
                    java.lang.management.ManagementFactory.getOperatingSystemMXBean();
            // Looked up by reflection so the code runs even where this interface is absent. Any
            // failure returns -1, which the constructor treats as unknown memory.
            Class<?> c = Class.forName("com.sun.management.OperatingSystemMXBean");
            Number bytes = (Number) c.getMethod("getTotalPhysicalMemorySize").invoke(os);
            // Converts bytes to whole megabytes: 17179869184 bytes gives 16384.
            return (int) (bytes.longValue() / (1024L * 1024L));
        } catch (Throwable ex) {
            return -1;
        }
    }
}
