package dalvonix.launcher.ui.kit;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

/** Hand-drawn icons: minimize / close glyphs and an external-link mark.
 *  All primitives, no external art. */
public final class Icons {

    private Icons() {}

    /** A short bar, for the minimise control. */
    public static void minimize(Graphics2D g2, int cx, int cy) {
        // The bar sits 3 px below the centre.
        g2.fillRect(cx - 5, cy + 3, 10, 2);
    }

    /** An × mark, for the close control. */
    public static void close(Graphics2D g2, int cx, int cy) {
        // Five 2×2 dots per diagonal, 2 px apart, make a 10×10 × centred on (cx, cy).
        for (int i = -2; i <= 2; i++) {
            g2.fillRect(cx - 1 + i * 2, cy - 1 + i * 2, 2, 2);
            g2.fillRect(cx - 1 + i * 2, cy - 1 - i * 2, 2, 2);
        }
    }

    private static void stroke(Graphics2D g2, float w) {
        // The stroke stays set on g2 after the call returns.
        g2.setStroke(new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    }

    /** Up-right arrow — “opens outside”. */
    public static void external(Graphics2D g2, float cx, float cy, float size) {
        stroke(g2, 1.5f);
        float r = size / 2f;
        // The tail starts 0.6 r down-left of centre. The tip is the top-right corner, with two 0.9
        // r arms as its head.
        float x0 = cx - r * .6f, y0 = cy + r * .6f;
        float x1 = cx + r, y1 = cy - r;
        g2.draw(new Line2D.Float(x0, y0, x1, y1));
        g2.draw(new Line2D.Float(x1, y1, x1 - r * .9f, y1));
        g2.draw(new Line2D.Float(x1, y1, x1, y1 + r * .9f));
    }
}
