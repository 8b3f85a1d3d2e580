/*
 * A labelled on/off switch with an optional hint line below the label. A mouse click and the Space
 * key both call toggle. toggle ignores input while disabled, flips the state through setOn, and
 * then reports the new state to onChange. Calling setOn directly changes the state without
 * notifying. The knob value t, from 0 to 1, sets the knob position and blends the track and knob
 * colours. The hover value lightens the label text.
 */
package dalvonix.launcher.ui.kit;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.JComponent;

/** Тумблер с анимированной ручкой. Доступен с клавиатуры. */
public final class UiToggle extends JComponent {
    private final String label, hint;
    private boolean on;
    private final Anim knob = new Anim(this, 0.3f);
    private final Anim hover = new Anim(this, 0.25f);
    private Consumer<Boolean> onChange;

    public UiToggle(String label, String hint, boolean on) {
        this.label = label;
        this.hint = hint;
        this.on = on;
        // Seeds the knob value from the initial state directly instead of going through setOn, so
        // nothing is reported at construction.
        this.knob.set(on ? 1f : 0f);
        setOpaque(false);
        setFocusable(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { toggle(); }
            @Override public void mouseEntered(MouseEvent e) { hover.to(1f); }
            @Override public void mouseExited(MouseEvent e) { hover.to(0f); }
        });
        addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                // Only Space toggles. Other keys are ignored.
                if (e.getKeyCode() == KeyEvent.VK_SPACE) toggle();
            }
        });
        addFocusListener(new FocusAdapter() {
            // The track border uses the accent colour while focused, so focus changes need a
            // repaint.
            @Override public void focusGained(FocusEvent e) { repaint(); }
            @Override public void focusLost(FocusEvent e) { repaint(); }
        });
    }

    public UiToggle onChange(Consumer<Boolean> c) { this.onChange = c; return this; }
    public boolean isOn() { return on; }
    /**
     * The programmatic setter does not call onChange and is not blocked by a disabled state.
     */
    public void setOn(boolean v) { on = v; knob.to(on ? 1f : 0f); }

    private void toggle() {
        // While disabled, clicks and Space do nothing, but the hover listeners still react.
        if (!isEnabled()) return;
        setOn(!on);
        if (onChange != null) onChange.accept(on);
    }

    @Override public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(Theme.font(Font.PLAIN, 14f));
        // The height is 30 without a hint and 46 with one, leaving room for the second line.
        int h = hint == null ? 30 : 46;
        // The width adds the 40-pixel switch, a 16-pixel gap, the label width and a 10-pixel
        // margin. The label itself is drawn at x = 54.
        return new Dimension(40 + 16 + fm.stringWidth(label) + 10, h);
    }

    @Override protected void paintComponent(Graphics g0) {
        Graphics2D g = Theme.smooth(g0);
        float t = knob.get();
        // With a hint, the switch is pinned 4 pixels from the top so the hint fits below it.
        // Without one, it is centred vertically; a height of 30 gives cy = 4.
        int w = 40, h = 22, cy = hint == null ? (getHeight() - h) / 2 : 4;
        g.setColor(isFocusOwner() ? Theme.ACCENT : Theme.EDGE);
        g.fillRect(0, cy, w, h);
        g.setColor(Theme.mix(Theme.TRACK, Theme.PLAY, t));
        g.fillRect(2, cy + 2, w - 4, h - 4);
        // The knob is an 18-pixel square that slides from x = 2 at t = 0 to x = 20 at t = 1,
        // staying inside the inner track from 2 to 38.
        int kw = h - 4, kx = 2 + Math.round(t * (w - h));
        Theme.panel(g, kx, cy + 2, kw, kw,
                Theme.mix(Theme.MUTED, Theme.TEXT, t),
                Theme.mix(Theme.TRACK, Theme.PLAY_DARK, t));

        g.setFont(Theme.font(Font.PLAIN, 14f));
        FontMetrics fm = g.getFontMetrics();
        g.setColor(Theme.mix(Theme.TEXT, Color.WHITE, hover.get() * 0.4f));
        // Without a hint, the label baseline is centred in the component. With a hint, it is
        // centred on the switch row.
        int tx = w + 14, ty = hint == null
                ? (getHeight() - fm.getHeight()) / 2 + fm.getAscent()
                : cy + (h - fm.getHeight()) / 2 + fm.getAscent();
        g.drawString(label, tx, ty);
        if (hint != null) {
            g.setFont(Theme.font(Font.PLAIN, 12f));
            g.setColor(Theme.MUTED);
            // The hint sits 19 pixels below the label baseline and is shortened to the width left
            // after the label's x offset.
            g.drawString(Theme.ellipsize(hint, g.getFontMetrics(), getWidth() - tx), tx, ty + 19);
        }
        g.dispose();
    }
}
