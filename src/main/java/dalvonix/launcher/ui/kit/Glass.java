/*
 * Provides a panel container that paints its own background: Theme.panel fills the full bounds
 * with the fill and edge colours, and Theme.grass adds a top strip when enabled. Fluent setters
 * store the new value, repaint and return this for chaining. Default padding of 22 by 24 px comes
 * from an EmptyBorder that pad replaces.
 */
package dalvonix.launcher.ui.kit;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/** A panel container: themed fill + edge + optional grass strip along the top. */
public class Glass extends JPanel {

    private Color fill = Theme.CARD;
    private Color edge = Theme.EDGE;
    private boolean grass;

    public Glass(LayoutManager lm) {
        super(lm);
        setOpaque(false);
        setBorder(new EmptyBorder(22, 24, 22, 24));
    }

    public Glass fill(Color c) { fill = c; repaint(); return this; }
    public Glass edge(Color c) { edge = c; repaint(); return this; }
    public Glass grass(boolean g) { grass = g; repaint(); return this; }
    public Glass pad(int top, int left, int bottom, int right) {
        setBorder(new EmptyBorder(top, left, bottom, right));
        return this;
    }

    @Override protected void paintComponent(Graphics g) {
        // Paints on a copy, so state changes made while painting stay off the caller's Graphics;
        // the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        Theme.panel(g2, 0, 0, getWidth(), getHeight(), fill, edge);
        if (grass) Theme.grass(g2, 0, 0, getWidth());
        g2.dispose();
    }
}
