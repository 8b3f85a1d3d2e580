/*
 * An integer slider that turns mouse presses and drags, the wheel and the arrow keys into a value
 * snapped to step and kept within min and max. Every input goes through setValue. setValue snaps
 * and bounds the value with clamp, repaints, and calls the onChange listener only when the value
 * actually changes and notify is true. xOf maps a value to an x position inset 10 pixels from each
 * side, and setFromX does the reverse. An optional recommended range is drawn as a tinted band
 * over the track.
 */
package dalvonix.launcher.ui.kit;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.function.IntConsumer;

import javax.swing.JComponent;

/**
 * Ползунок: перетаскивание/клик, колесо, клавиатура. Доступен с клавиатуры.
 * Рекомендуемые границы подсвечиваются.
 */
public final class UiSlider extends JComponent {
    private final int min, max, step;
    private int value;
    /**
     * A value of -1 means no recommended range. Painting checks only recFrom >= 0.
     */
    private int recFrom = -1, recTo = -1;
    private IntConsumer onChange;
    private final Anim hover = new Anim(this, 0.25f);
    /**
     * Keeps the hover state during a drag that leaves the component, because mouseExited does not
     * clear it while this flag is set.
     */
    private boolean dragging;

    public UiSlider(int min, int max, int step, int value) {
        this.min = min;
        // Forces max to at least min + step, so max - min in xOf is never zero. For example, min
        // 0, max 0 and step 5 give max 5.
        this.max = Math.max(min + step, max);
        this.step = step;
        this.value = clamp(value);
        setOpaque(false);
        setFocusable(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        MouseAdapter mouse = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                // Taking focus on press lets the arrow keys work right after a click and switches
                // the knob border to the focus colour.
                requestFocusInWindow();
                dragging = true;
                hover.to(1f);
                setFromX(e.getX());
            }
            @Override public void mouseDragged(MouseEvent e) { setFromX(e.getX()); }
            @Override public void mouseReleased(MouseEvent e) {
                dragging = false;
                // Clears hover on a release outside the component, since mouseExited skipped it
                // during the drag.
                if (!contains(e.getPoint())) hover.to(0f);
            }
            @Override public void mouseEntered(MouseEvent e) { hover.to(1f); }
            @Override public void mouseExited(MouseEvent e) { if (!dragging) hover.to(0f); }
            @Override public void mouseWheelMoved(MouseWheelEvent e) {
                // A negative rotation (wheel rolled away from the user) raises the value by one
                // step per notch.
                setValue(UiSlider.this.value - e.getWheelRotation() * step, true);
            }
        };
        // One adapter is registered for all three listener types. The motion registration is what
        // delivers mouseDragged, and the wheel registration delivers mouseWheelMoved.
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addMouseWheelListener(mouse);

        addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_LEFT || e.getKeyCode() == KeyEvent.VK_DOWN)
                    setValue(UiSlider.this.value - step, true);
                if (e.getKeyCode() == KeyEvent.VK_RIGHT || e.getKeyCode() == KeyEvent.VK_UP)
                    setValue(UiSlider.this.value + step, true);
            }
        });
        addFocusListener(new FocusAdapter() {
            // Repainting on a focus change updates the knob border colour chosen in
            // paintComponent.
            @Override public void focusGained(FocusEvent e) { repaint(); }
            @Override public void focusLost(FocusEvent e) { repaint(); }
        });
    }

    /**
     * The bounds are not checked here. Painting clamps them to min and max.
     */
    public UiSlider recommended(int from, int to) { this.recFrom = from; this.recTo = to; return this; }
    public UiSlider onChange(IntConsumer c) { this.onChange = c; return this; }
    public int getValue() { return value; }

    private int clamp(int v) {
        // Snaps to the nearest step counted from min. With min 0 and step 5, an input of 7 gives
        // 1.4, which rounds to 1 and yields 5; an input of 8 gives 1.6, which rounds to 2 and
        // yields 10.
        int snapped = Math.round((v - min) / (float) step) * step + min;
        // Bounds are applied after snapping, so an off-grid max stays reachable. With max 12 and
        // step 5, an input of 13 snaps to 15 and is cut to 12.
        return Math.max(min, Math.min(max, snapped));
    }
    private void setFromX(int x) {
        int pad = 10;
        // Math.max(1, …) avoids dividing by zero on very narrow widths. Clicks in the padding give
        // t below 0 or above 1, and clamp absorbs this. For example, width 220 and x 110 give t
        // 0.5, which is 50 on a 0..100 slider.
        float t = (x - pad) / (float) Math.max(1, getWidth() - pad * 2);
        setValue(Math.round(min + t * (max - min)), true);
    }
    public void setValue(int v, boolean notify) {
        int c = clamp(v);
        // Skips the repaint and the listener when the snapped value is unchanged, so drag events
        // within one step fire nothing.
        if (c == value) return;
        value = c;
        repaint();
        if (notify && onChange != null) onChange.accept(value);
    }
    private float xOf(int v) {
        int pad = 10;
        return pad + (float) (v - min) / (max - min) * (getWidth() - pad * 2);
    }

    @Override public Dimension getPreferredSize() { return new Dimension(300, 28); }

    @Override protected void paintComponent(Graphics g0) {
        Graphics2D g = Theme.smooth(g0);
        int cy = getHeight() / 2;
        int x0 = Math.round(xOf(min)), x1 = Math.round(xOf(max));
        int xv = Math.round(xOf(value));
        int th = 8;
        // дорожка
        g.setColor(Theme.EDGE);
        // A rectangle 2 pixels larger on every side, drawn first, forms the track border.
        g.fillRect(x0 - 2, cy - th / 2 - 2, x1 - x0 + 4, th + 4);
        g.setColor(Theme.TRACK);
        g.fillRect(x0, cy - th / 2, x1 - x0, th);
        // зона рекомендованных значений
        if (recFrom >= 0) {
            int rf = Math.round(xOf(Math.max(min, recFrom)));
            int rt = Math.round(xOf(Math.min(max, recTo)));
            g.setColor(Theme.alpha(Theme.ACCENT, 60));
            // If recTo is below recFrom, the width is negative and fillRect draws nothing.
            g.fillRect(rf, cy - th / 2, rt - rf, th);
        }
        // выбранная часть
        g.setColor(Theme.PLAY);
        // The filled part runs from min to the current value, and a 2-pixel strip on its top edge
        // lightens it.
        g.fillRect(x0, cy - th / 2, xv - x0, th);
        g.setColor(Theme.alpha(Color.WHITE, 50));
        g.fillRect(x0, cy - th / 2, xv - x0, 2);
        // бегунок
        int kw = 12, kh = 22;
        Color fill = Theme.mix(Theme.MUTED, Theme.TEXT, hover.get());
        // The knob is centred on the value position. Its border takes the accent colour while the
        // slider has focus.
        Theme.panel(g, xv - kw / 2, cy - kh / 2, kw, kh, fill, isFocusOwner() ? Theme.ACCENT : Theme.EDGE);
        g.dispose();
    }
}
