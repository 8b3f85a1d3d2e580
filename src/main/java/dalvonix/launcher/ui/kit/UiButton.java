/*
 * A self-drawn clickable label with three looks, built from Theme colours, fonts and bevel
 * helpers. Mouse and key listeners update a pressed flag and the target of an Anim hover value,
 * and each change asks for a repaint, so paintComponent redraws from those two values plus focus
 * and enabled state. Every click path ends in fire, which sends one ActionEvent, whose command is
 * the label text, to each registered listener. The preferred size comes from the label font and
 * kind unless a size was set explicitly.
 */
package dalvonix.launcher.ui.kit;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/** The button: pixel-style face, animated hover, press travel, focus ring, symmetric padding. */
public class UiButton extends JComponent {
    public enum Kind { PRIMARY, GHOST, LINK }

    private String text;
    private final Kind kind;
    /**
     * Read by paintComponent as a blend factor for colours and the link underline; the mouse
     * listeners only set its target, while setEnabled snaps it.
     */
    private final Anim hover = new Anim(this, 0.25f);
    /**
     * True only between a press on this button and the next release or exit; a click fires only if
     * it is still true on release.
     */
    private boolean pressed;
    private final List<ActionListener> listeners = new ArrayList<>();
    private float fontSize;
    private boolean pixel; // Press Start 2P labels

    public UiButton(String text, Kind kind) {
        // PRIMARY labels default to 15pt, GHOST and LINK to 13.5pt.
        this.text = text; this.kind = kind; this.fontSize = kind == Kind.PRIMARY ? 15f : 13.5f;
        setOpaque(false);
        setFocusable(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { if (isEnabled()) hover.to(1f); }
            // Clearing pressed here cancels the click: press, drag out, drag back in and release
            // does not fire.
            @Override public void mouseExited(MouseEvent e) { hover.to(0f); pressed = false; repaint(); }
            @Override public void mousePressed(MouseEvent e) { if (isEnabled()) { pressed = true; repaint(); } }
            @Override public void mouseReleased(MouseEvent e) {
                boolean fire = pressed && contains(e.getPoint()) && isEnabled();
                pressed = false; repaint();
                if (fire) fire();
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                if ((e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE) && isEnabled()) fire();
            }
        });
        addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent e) { repaint(); }
            @Override public void focusLost(FocusEvent e) { repaint(); }
        });
    }

    /**
     * Revalidate because the preferred width is measured from the label font.
     */
    public UiButton fontSize(float size) { this.fontSize = size; revalidate(); return this; }

    /**
     * Once set, the pixel flag stays on; if the pixel font is missing, Theme.pixel falls back to a
     * bold UI font scaled by 1.45.
     */
    public UiButton pixel(float size) { this.pixel = true; this.fontSize = size; revalidate(); return this; }

    private Font labelFont() {
        return pixel ? Theme.pixel(fontSize) : Theme.font(Font.BOLD, fontSize);
    }

    public void setText(String t) { this.text = t; revalidate(); repaint(); }
    public String getText() { return text; }
    public void addActionListener(ActionListener l) { listeners.add(l); }
    public void doClick() { if (isEnabled()) fire(); }

    private void fire() {
        ActionEvent ev = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, text);
        // Iterating over a copy lets a listener add listeners during dispatch without disturbing
        // the loop.
        for (ActionListener l : new ArrayList<>(listeners)) l.actionPerformed(ev);
    }

    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setCursor(Cursor.getPredefinedCursor(enabled
                ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
        // set rather than to, so a disabled button drops its hover look at once; mouseEntered
        // ignores hover while disabled.
        if (!enabled) hover.set(0f);
        repaint();
    }

    @Override public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) return super.getPreferredSize();
        FontMetrics fm = getFontMetrics(labelFont());
        int padX = kind == Kind.LINK ? 4 : 22;
        // Example: a GHOST label 80px wide yields 80 + 2·22 = 124 by 38.
        int h = kind == Kind.LINK ? fm.getHeight() + 4 : (kind == Kind.PRIMARY ? 46 : 38);
        return new Dimension(fm.stringWidth(text) + padX * 2, h);
    }

    @Override protected void paintComponent(Graphics graphics) {
        Graphics2D g = Theme.smooth(graphics);
        int w = getWidth(), h = getHeight();
        float hv = hover.get();
        boolean en = isEnabled();

        Color textCol;
        int depth = 0; // extrusion height the face lifts off by (primary only)
        int faceTop = 0; // the face paints from here, leaving the press-travel band exposed
        if (kind == Kind.PRIMARY) {
            Color face = en ? Theme.mix(Theme.PLAY, Theme.PLAY_HOVER, hv) : Theme.mix(Theme.PLAY, Theme.CARD, 0.6f);
            // Unpressed on a 46px block, the face spans rows 2–39 and the dark underside shows at
            // rows 40–43; pressed, faceTop and depth both shift by 2, so the face moves to rows
            // 4–41 and only rows 42–43 of underside remain.
            depth = pressed ? 2 : 4;                 // the face sinks on press
            faceTop = pressed ? 2 : 0;
            g.setColor(Theme.EDGE); g.fillRect(0, faceTop, w, h - faceTop); // the block's outer ring
            g.setColor(en ? Theme.PLAY_DARK : Theme.mix(Theme.PLAY_DARK, Theme.CARD, 0.5f));
            g.fillRect(2, faceTop + 2, w - 4, h - faceTop - 4);             // dark underside, visible below the face
            g.setColor(face); g.fillRect(2, faceTop + 2, w - 4, h - faceTop - 4 - depth);
            g.setColor(Theme.alpha(Color.WHITE, en ? 56 : 20)); // top highlight
            g.fillRect(2, faceTop + 2, w - 4, 2);
            textCol = en ? Theme.ACCENT_TEXT : Theme.alpha(Theme.ACCENT_TEXT, 130);
            // Shrinking h makes the vertical centring below use the face area instead of the whole
            // block.
            h -= depth; // the label sinks with the face — painted from here, not from the raw height
        } else if (kind == Kind.GHOST) {
            // Opaque pixel button: edge ring, fill lightening toward LINE on hover, bevel.
            Color fill = Theme.mix(Theme.CARD2, Theme.LINE, hv * 0.6f);
            Theme.panel(g, 0, 0, w, h, fill);
            textCol = en ? Theme.TEXT : Theme.DIM;
        } else {
            textCol = en ? Theme.mix(Theme.ACCENT, Theme.ACCENT_HOVER, hv) : Theme.DIM;
        }

        // The ring uses the raw component height, so it wraps the underside too, and starts at
        // faceTop so it sinks with a pressed face.
        if (isFocusOwner() && kind != Kind.LINK)
            Theme.frame(g, 0, faceTop, getWidth(), getHeight() - faceTop, 2, Theme.TEXT);

        g.setFont(labelFont());
        if (pixel) Theme.crisp(g);
        FontMetrics fm = g.getFontMetrics();
        // LINK may use the full width; the other kinds keep 4px clear on each side.
        String shown = Theme.ellipsize(text, fm, kind == Kind.LINK ? w : w - 8);
        int tx = (w - fm.stringWidth(shown)) / 2;
        int ty = faceTop + (h - faceTop - fm.getHeight()) / 2 + fm.getAscent() + (pixel ? 1 : 0); // pixel fonts read high-centered
        if (kind == Kind.PRIMARY) {
            g.setColor(Theme.alpha(Color.BLACK, en ? 90 : 40)); // hard drop shadow on the face
            g.drawString(shown, tx + (pixel ? 2 : 1), ty + (pixel ? 2 : 1));
        }
        g.setColor(textCol); g.drawString(shown, tx, ty);
        // The underline appears only past a small hover amount, with alpha 200 × hover.
        if (kind == Kind.LINK && hv > 0.05f) {
            g.setColor(Theme.alpha(textCol, (int) (200f * hv)));
            g.fillRect(tx, ty + 3, fm.stringWidth(shown), 1);
        }
        g.dispose();
    }
}
