/*
 * Creates text and password fields that share one styling and a custom paint order. Each anonymous
 * subclass paints the sunken well, then lets Swing draw text, caret and selection, then draws the
 * placeholder over them. style turns off the field's own background fill, which would otherwise
 * cover the well, and repaints on focus changes so the ring switches between the edge and accent
 * colours.
 */
package dalvonix.launcher.ui.kit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/** Text fields: sunken flat-colour well, placeholder shown while empty, accent focus border. */
public final class UiField {
    private UiField() {}

    public static JTextField text(String placeholder) {
        JTextField f = new JTextField() {
            @Override protected void paintComponent(Graphics graphics) {
                paintBack(this, graphics);
                super.paintComponent(graphics);
                paintPlaceholder(this, graphics, placeholder);
            }
        };
        style(f);
        return f;
    }

    public static JPasswordField password(String placeholder) {
        JPasswordField f = new JPasswordField() {
            @Override protected void paintComponent(Graphics graphics) {
                paintBack(this, graphics);
                super.paintComponent(graphics);
                paintPlaceholder(this, graphics, placeholder);
            }
        };
        f.setEchoChar('•');
        style(f);
        return f;
    }

    private static void style(JTextComponent f) {
        // Without this the standard text UI fills the background and hides the well drawn by
        // paintBack.
        f.setOpaque(false);
        f.setForeground(Theme.TEXT);
        f.setCaretColor(Theme.ACCENT);
        f.setSelectionColor(Theme.PLAY);
        f.setSelectedTextColor(Theme.TEXT);
        f.setFont(Theme.font(Font.PLAIN, 14.5f));
        // The 14px left inset is also where paintPlaceholder starts the hint, so hint and typed
        // text line up.
        f.setBorder(new EmptyBorder(0, 14, 0, 14));
        f.setPreferredSize(new Dimension(280, 44));
        f.addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent e) { f.repaint(); }
            @Override public void focusLost(FocusEvent e) { f.repaint(); }
        });
    }

    /** The sunken text box: dark well, hard ring (edge colour at rest, accent on focus), dark bevel inside. */
    private static void paintBack(JComponent c, Graphics graphics) {
        Graphics2D g = Theme.smooth(graphics);
        int w = c.getWidth(), h = c.getHeight();
        g.setColor(c.isEnabled() ? Theme.FIELD : Theme.mix(Theme.FIELD, Theme.CARD, 0.5f));
        g.fillRect(0, 0, w, h);
        g.setColor(Theme.alpha(Color.BLACK, 90));                      // inset shade: sunken, not raised
        g.fillRect(2, 2, w - 4, 2);
        g.fillRect(2, 4, 2, h - 6);
        // The ring is drawn after the inset shade so the shade never covers it.
        Theme.frame(g, 0, 0, w, h, 2, c.isFocusOwner() ? Theme.ACCENT : Theme.EDGE);
        g.dispose();
    }

    private static void paintPlaceholder(JTextComponent c, Graphics graphics, String placeholder) {
        // The hint remains visible while focused, until the document holds at least one character.
        if (placeholder == null || c.getDocument().getLength() > 0) return;
        Graphics2D g = Theme.smooth(graphics);
        g.setFont(c.getFont());
        g.setColor(Theme.DIM);
        FontMetrics fm = g.getFontMetrics();
        g.drawString(placeholder, c.getInsets().left, (c.getHeight() - fm.getHeight()) / 2 + fm.getAscent());
        g.dispose();
    }
}
