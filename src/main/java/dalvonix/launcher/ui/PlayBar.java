/*
 * Shows launch progress as a status line, a detail line and an animated bar next to the play
 * button. Callers switch the panel between idle, busy, error, file-check and download states.
 * download also derives a smoothed transfer speed and a remaining-time estimate from successive
 * byte counts. check clears the timing fields so that the next download call starts a fresh
 * measurement.
 */
package dalvonix.launcher.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import dalvonix.launcher.ui.kit.Text;
import dalvonix.launcher.ui.kit.Theme;
import dalvonix.launcher.ui.kit.UiButton;

/**
 * Панель запуска: большая статусная строка,
 * широкая полоса прогресса и крупная кнопка действия.
 */
final class PlayBar extends JPanel {

    private final JLabel status = Text.of("Готово к игре", Font.BOLD, 14.5f, Theme.TEXT);
    private final JLabel detail = Text.small(" ");
    private final Bar bar = new Bar();
    final UiButton play = new UiButton("ИГРАТЬ", UiButton.Kind.PRIMARY).pixel(16f);

    // расчёт скорости и ETA по фактически скачанным байтам за интервал
    private long lastBytes;
    private long lastTime;
    private double speed; // байт/сек, со сглаживанием

    PlayBar() {
        super(new BorderLayout(16, 0));
        setOpaque(false);

        JPanel left = new JPanel();
        left.setOpaque(false);
        left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
        status.setAlignmentX(LEFT_ALIGNMENT);
        detail.setAlignmentX(LEFT_ALIGNMENT);
        bar.setAlignmentX(LEFT_ALIGNMENT);
        left.add(status);
        left.add(Box.createVerticalStrut(2));
        left.add(detail);
        left.add(Box.createVerticalStrut(8));
        left.add(bar);
        add(left, BorderLayout.CENTER);

        play.setPreferredSize(new Dimension(196, 56));
        JPanel bp = new JPanel(new GridBagLayout());
        bp.setOpaque(false);
        bp.add(play);
        add(bp, BorderLayout.EAST);
    }

    void idle(String title, String subtitle) {
        status.setForeground(Theme.TEXT);
        status.setText(title);
        detail.setText(subtitle == null ? " " : subtitle);
        bar.setMode(Bar.IDLE, 0f);
    }

    /**
     * Leaves the detail line unchanged, so any subtitle set earlier stays visible under the new
     * title.
     */
    void busy(String title) {
        status.setForeground(Theme.TEXT);
        status.setText(title);
        bar.setMode(Bar.INDETERMINATE, 0f);
    }

    void error(String title, String subtitle) {
        status.setForeground(Theme.DANGER);
        status.setText(title);
        detail.setText(subtitle == null ? " " : subtitle);
        bar.setMode(Bar.IDLE, 0f);
    }

    void detail(String subtitle) {
        detail.setText(subtitle == null || subtitle.isEmpty() ? " " : subtitle);
    }

    void check(int done, int total) {
        status.setText("Проверка файлов");
        detail.setText(done + " из " + total);
        bar.setMode(Bar.DETERMINATE, total == 0 ? 0f : (float) done / total);
        // Resetting to zero makes the next download call treat its byte count as the new baseline.
        lastTime = 0;
    }

    void download(long done, long total) {
        long now = System.nanoTime();
        // A first call, or a byte count lower than the last one (a restarted transfer), resets the
        // baseline and clears the speed.
        if (lastTime == 0 || done < lastBytes) {
            lastTime = now;
            lastBytes = done;
            speed = 0;
        } else if (now - lastTime > 250_000_000L) {
            double inst = (done - lastBytes) / ((now - lastTime) / 1e9);
            // Blends the new sample into the old speed, keeping 70 % of the old value. Example: 5
            // MB in 0.5 s gives 10 MB/s; with a previous 4 MB/s the result is 0.7·4 + 0.3·10 = 5.8
            // MB/s.
            speed = speed == 0 ? inst : speed * 0.7 + inst * 0.3;
            lastTime = now;
            lastBytes = done;
        }
        status.setText("Загрузка клиента");
        StringBuilder sb = new StringBuilder(mb(done) + " из " + mb(total));
        if (speed > 0) {
            sb.append("  ·  ").append(String.format("%.1f МБ/с", speed / (1024 * 1024)));
            long eta = (long) ((total - done) / speed);
            // Anything at or above 60 s is shown as whole minutes plus one: 150 s gives 150/60 + 1
            // = 3 min.
            sb.append("  ·  ").append(eta < 60 ? "меньше минуты" : "≈ " + (eta / 60 + 1) + " мин");
        }
        detail.setText(sb.toString());
        bar.setMode(Bar.DETERMINATE, total == 0 ? 0f : (float) done / total);
    }

    private static String mb(long bytes) {
        // Sizes of 1 GiB and above use two decimals in gigabytes. For example, 1 610 612 736 bytes
        // prints as 1.50.
        if (bytes >= 1024L * 1024 * 1024) {
            return String.format("%.2f ГБ", bytes / (1024.0 * 1024 * 1024));
        }
        return String.format("%.1f МБ", bytes / (1024.0 * 1024));
    }

    /** Полоса: пустая / определённый прогресс / неопределённый отрезок. */
    private static final class Bar extends JComponent {
        static final int IDLE = 0, DETERMINATE = 1, INDETERMINATE = 2;

        int mode = IDLE;
        float value; // реальное значение
        float shown; // анимированное отображаемое
        float phase;

        /**
         * Runs about every 16 ms. phase advances 0.012 per tick and wraps within 0..1, about 83
         * ticks per cycle. shown closes 20 % of the gap to value on each tick.
         */
        final Timer timer = new Timer(16, e -> {
            phase += 0.012f;
            if (phase > 1f) phase -= 1f;
            shown += (value - shown) * 0.2f;
            repaint();
            // Only IDLE lets the timer stop, once the drawn value is within 0.002 of the target.
            // The other modes animate continuously.
            if (mode == IDLE && Math.abs(shown - value) < 0.002f) ((Timer) e.getSource()).stop();
        });

        Bar() {
            setPreferredSize(new Dimension(400, 10));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 10));
        }

        void setMode(int m, float v) {
            mode = m;
            // Only determinate mode keeps the given fraction; the other modes zero the target.
            value = m == DETERMINATE ? v : 0;
            // In IDLE the drawn fill snaps to empty instead of easing down, so the timer stops on
            // its next tick.
            if (m == IDLE) shown = 0;
            if (!timer.isRunning()) timer.start();
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth(g);
            int w = getWidth();
            int h = getHeight();
            g2.setColor(Theme.EDGE);
            g2.fillRect(0, 0, w, h);
            g2.setColor(Theme.TRACK);
            g2.fillRect(2, 2, w - 4, h - 4);
            g2.clipRect(2, 2, w - 4, h - 4);

            if (mode == DETERMINATE) {
                // The fill is never narrower than 2 pixels, so a started bar always shows some
                // progress.
                int fw = Math.max(2, Math.round((w - 4) * shown));
                g2.setColor(Theme.PLAY);
                g2.fillRect(2, 2, fw, h - 4);
                // блик сверху
                g2.setColor(Theme.alpha(Color.WHITE, 60));
                g2.fillRect(2, 2, fw, 2);
                // бегущий блик по заполненной части
                float sx = (phase * 1.6f - 0.3f) * w;
                if (sx < fw) {
                    int gx = (int) sx;
                    g2.clipRect(2, 2, fw, h - 4);
                    // The cyclic gradient rises from transparent at sx−60 to its peak at sx and
                    // mirrors back down, giving a 120-pixel band clipped to the filled part.
                    g2.setPaint(new GradientPaint(sx - 60, 0, Theme.alpha(Theme.ACCENT_HOVER, 0),
                            sx, 0, Theme.alpha(Theme.ACCENT_HOVER, 150), true));
                    g2.fillRect(gx - 60, 0, 120, h);
                }
            } else if (mode == INDETERMINATE) {
                int seg = Math.round(w * 0.28f);
                // The segment slides from −seg to w and its position is snapped to multiples of 4
                // pixels. For w = 400, seg = 112 and phase 0.5 give (256 − 112)/4 = 36, so x =
                // 144.
                int x = Math.round((phase * (w + seg) - seg) / 4f) * 4;
                g2.setColor(Theme.ACCENT);
                g2.fillRect(x, 2, seg, h - 4);
            }
            g2.dispose();
        }
    }
}
