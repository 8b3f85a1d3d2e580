/*
 * Creates labels and a word-wrapping paragraph using Theme fonts and colours. Label factories
 * return JLabel subclasses that paint through a Theme.smooth graphics, and pixel headings also
 * apply Theme.crisp. Presets fix the size and colour. Para wraps its text into lines once, at
 * construction, then reports a fixed size and draws the stored lines.
 */
package dalvonix.launcher.ui.kit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

/** Antialiased text labels, crisp pixel headings, and a word-wrapping
 *  paragraph (clamped to a max-lines ellipsis). */
public final class Text {

    private Text() {}

    /** A label that always paints itself antialiased in the design font. */
    public static JLabel of(String s, int style, float pt, Color color) {
        JLabel l = new JLabel(s) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = Theme.smooth(g);
                // Hands the prepared graphics to JLabel's own painting, so the standard label
                // rendering picks up those settings.
                super.paintComponent(g2);
                g2.dispose();
            }
        };
        l.setFont(Theme.font(style, pt));
        l.setForeground(color);
        return l;
    }

    /** A “pixel” label — crisp bitmap face for headings. */
    public static JLabel pixel(String s, float pt, Color color) {
        JLabel l = new JLabel(s) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = Theme.smooth(g);
                Theme.crisp(g2);
                super.paintComponent(g2);
                g2.dispose();
            }
        };
        l.setFont(Theme.pixel(pt));
        l.setForeground(color);
        return l;
    }

    /**
     * title and h2 produce identical styling.
     */
    public static JLabel title(String s) { return pixel(s, 16f, Theme.TEXT); }
    public static JLabel h2(String s)    { return pixel(s, 16f, Theme.TEXT); }
    public static JLabel body(String s)  { return of(s, Font.PLAIN, 14f, Theme.MUTED); }
    public static JLabel small(String s) { return of(s, Font.PLAIN, 12f, Theme.MUTED); }
    /**
     * The text is uppercased before it becomes the label.
     */
    public static JLabel eyebrow(String s) { return of(s.toUpperCase(), Font.BOLD, 11f, Theme.ACCENT); }

    /** Word-wrapped paragraph with a line cap and an ellipsis on the last line. */
    public static Para wrap(String s, int width, float pt, Color color) {
        return new Para(s, width, Theme.font(Font.PLAIN, pt), color);
    }

    public static final class Para extends JComponent {
        private final String text;
        private final int width;
        private final List<String> lines = new ArrayList<>();

        Para(String text, int width, Font font, Color color) {
            this(text, width, font, color, 4);
        }

        /**
         * maxLines should be at least 1, because the overflow clamp indexes line maxLines − 1.
         */
        Para(String text, int width, Font font, Color color, int maxLines) {
            this.text = text;
            this.width = width;
            this.maxLines = maxLines;
            setFont(font);
            setForeground(color);
            // Lines are computed once with the font set just above; later setFont calls do not
            // re-wrap them.
            layoutLines();
        }

        private final int maxLines;

        private void layoutLines() {
            lines.clear();
            FontMetrics fm = getFontMetrics(getFont());
            StringBuilder cur = new StringBuilder();
            // Greedy wrap: a word joins the current line while the result fits within width. A
            // single word wider than width sits alone on its line and stays over-wide. Empty text
            // yields no lines.
            for (String word : text.split("\\s+")) {
                String test = cur.length() == 0 ? word : cur + " " + word;
                if (fm.stringWidth(test) > width && cur.length() != 0) {
                    lines.add(cur.toString());
                    cur.setLength(0);
                    cur.append(word);
                } else {
                    cur.setLength(0);
                    cur.append(test);
                }
            }
            if (cur.length() > 0) lines.add(cur.toString());
            if (lines.size() > maxLines) {          // ellipsize the final allowed line
                String last = lines.get(maxLines - 1) + " " + lines.get(maxLines);
                while (lines.size() > maxLines) lines.remove(lines.size() - 1);
                lines.set(maxLines - 1, Theme.ellipsize(last + "…", fm, width));
            }
        }

        @Override public Dimension getPreferredSize() {
            FontMetrics fm = getFontMetrics(getFont());
            // Each line takes font height plus 2 px, and empty text still reserves one line.
            // Example: 4 lines at a 17 px font height give 76 px.
            return new Dimension(width, Math.max(1, lines.size()) * (fm.getHeight() + 2));
        }

        /**
         * Capping the maximum at the preferred size keeps layouts such as BoxLayout from
         * stretching the paragraph.
         */
        @Override public Dimension getMaximumSize() { return getPreferredSize(); }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth(g);
            g2.setFont(getFont());
            g2.setColor(getForeground());
            FontMetrics fm = g2.getFontMetrics();
            // The first baseline sits at the ascent, so the top of the text touches y = 0.
            int y = fm.getAscent();
            for (String line : lines) {
                g2.drawString(line, 0, y);
                y += fm.getHeight() + 2;
            }
            g2.dispose();
        }
    }
}
