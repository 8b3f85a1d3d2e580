/*
 * Builds the custom top bar of an undecorated window: a logo with subtitle and a row of section
 * tabs on the left, and an account chip, a logout link and minimise/close controls on the right.
 * Tabs, chip and window buttons are hand-painted components. Their hover, selection and open
 * states ease through Anim values that repaint them on each tick. Callers register tab, user and
 * logout handlers, then drive the bar with select, setUser, setAvatar and setUserOpen. Pressing
 * and dragging on the bar moves the window.
 */
package dalvonix.launcher.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import dalvonix.launcher.ui.kit.Anim;
import dalvonix.launcher.ui.kit.Brand;
import dalvonix.launcher.ui.kit.Icons;
import dalvonix.launcher.ui.kit.Theme;
import dalvonix.launcher.ui.kit.UiButton;

/** Title bar: logo + section tabs, a user chip with an animated dropdown, and
 *  hand-drawn window controls. Dragging moves the undecorated window. */
final class TitleBar extends JPanel {

    /**
     * Pixel height of the bar; Logo also uses it as its preferred height so the artwork area spans
     * the whole bar.
     */
    static final int BAR_HEIGHT = 60;

    /**
     * Holds the same Tab instances that are added to tabRow, in insertion order; select walks this
     * list rather than tabRow's children.
     */
    private final List<Tab> tabs = new ArrayList<>();
    private final JPanel tabRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
    private final UserChip user = new UserChip();
    private final UiButton logout = new UiButton("Выйти", UiButton.Kind.LINK).fontSize(12.5f);
    /**
     * Receives the id of a clicked tab. While it is null, clicks do nothing. Tabs read it at click
     * time, so it can be set before or after tabs are added.
     */
    private Consumer<String> onTab;

    TitleBar(JFrame win, String project, String route) {
        super(new BorderLayout());
        setOpaque(false);
        setBorder(new EmptyBorder(0, 22, 0, 8));
        // Only the 60 px height is meaningful here; the width of 10 is nominal and the enclosing
        // layout decides the real width.
        setPreferredSize(new Dimension(10, BAR_HEIGHT));

        JPanel west = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        west.setOpaque(false);
        west.add(new Logo(project, route));
        tabRow.setOpaque(false);
        // With a 14 px top inset, a 34 px tab occupies 14 to 48 inside the 60 px bar.
        tabRow.setBorder(new EmptyBorder(14, 34, 0, 0));   // vertically centre the nav
        west.add(tabRow);
        add(west, BorderLayout.WEST);

        JPanel east = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        east.setOpaque(false);
        // A 12 px inset puts the 34 px chip and window buttons at 12 to 46 in the 60 px bar.
        east.setBorder(new EmptyBorder(12, 0, 0, 0));
        east.add(user);
        east.add(logout);
        east.add(Box.createHorizontalStrut(10));
        east.add(new WinButton(false, () -> win.setState(Frame.ICONIFIED)));
        // Closing sends WINDOW_CLOSING instead of disposing, so the frame's default close
        // operation and its window listeners decide what happens.
        east.add(new WinButton(true, () -> win.dispatchEvent(new WindowEvent(win, WindowEvent.WINDOW_CLOSING))));
        add(east, BorderLayout.EAST);

        // Runs after the chip, logout link and tab row are attached, so the visibility changes and
        // revalidate apply to the finished hierarchy.
        setUser(null);   // logged-out until a user is set

        // Drag empty title-bar space to move the (undecorated) window.
        MouseAdapter drag = new MouseAdapter() {
            // Press point in bar coordinates; stays null until a press reaches this listener,
            // which guards drags that start elsewhere.
            Point p;
            @Override public void mousePressed(MouseEvent e) { p = e.getPoint(); }
            @Override public void mouseDragged(MouseEvent e) {
                if (p == null) return;
                Point at = win.getLocation();
                // The bar moves with the window, so event points stay relative to the bar, and
                // adding the offset from the press point keeps the grabbed spot under the cursor.
                // Example: pressed at (100, 20), dragged to (130, 25), the window moves by (+30,
                // +5).
                win.setLocation(at.x + e.getX() - p.x, at.y + e.getY() - p.y);
            }
        };
        // Only the bar itself listens; children with their own mouse listeners (tabs, chip, window
        // buttons) take their events, so dragging starts from the rest of the bar.
        addMouseListener(drag);
        addMouseMotionListener(drag);
    }

    /**
     * A new tab starts unselected until select is called.
     */
    void addTab(String id, String text) { Tab t = new Tab(id, text); tabs.add(t); tabRow.add(t); }
    void onTab(Consumer<String> h)      { onTab = h; }
    /**
     * Each call adds another listener, so handlers accumulate, unlike onTab and onUser, which
     * replace the previous handler.
     */
    void onLogout(Runnable r)           { logout.addActionListener(e -> r.run()); }

    /**
     * Eases the tab whose id matches to selected and every other tab to unselected; an id that
     * matches no tab, or null, leaves all tabs unselected.
     */
    void select(String id)              { for (Tab t : tabs) t.setSelected(t.id.equals(id)); }
    /**
     * Takes effect on the next paint; null makes the chip draw its placeholder square.
     */
    void setAvatar(BufferedImage img)   { user.face = img; user.repaint(); }
    /** Toggles the logged-in chrome: show nav + account, a name to display; null = login state. */
    void setUser(String name) {
        boolean in = name != null;
        user.name = name;
        user.setVisible(in);
        logout.setVisible(in);
        tabRow.setVisible(in);                       // nav hidden until sign-in
        // Visibility changes alter the layout, so the bar is revalidated before being repainted.
        revalidate();
        repaint();
    }

    void setLogoutEnabled(boolean b)    { logout.setEnabled(b); }
    void onUser(Runnable r)             { user.onClick = r; }
    /**
     * Drives the chip's open animation; the chip's wash takes the larger of this value and a
     * reduced hover value.
     */
    void setUserOpen(boolean open)      { user.open.to(open ? 1 : 0); }
    BufferedImage avatar()              { return user.face; }
    /**
     * Returns the account chip's bottom-right corner converted into this bar's coordinate space.
     */
    Point userAnchor()                  { return SwingUtilities.convertPoint(user, user.getWidth(), user.getHeight(), this); }

    /** A section tab with an animated underline + hover wash. */
    private final class Tab extends JComponent {
        final String id, text;
        /**
         * Selection and hover progress from 0 to 1; each eases by 0.25 of the remaining gap per
         * tick.
         */
        final Anim sel = new Anim(this, 0.25f);
        final Anim hover = new Anim(this, 0.25f);

        Tab(String id, String text) {
            this.id = id; this.text = text;
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) { if (onTab != null) onTab.accept(id); }
                public void mouseEntered(MouseEvent e) { hover.to(1); }
                public void mouseExited(MouseEvent e)  { hover.to(0); }
            });
        }

        void setSelected(boolean s) { sel.to(s ? 1 : 0); }

        @Override public Dimension getPreferredSize() {
            // Adds 14 px of padding on each side of the text. Example: text 60 px wide gives a
            // 88×34 tab.
            int w = getFontMetrics(Theme.font(Font.BOLD, 14)).stringWidth(text) + 28;
            return new Dimension(w, 34);
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth(g);
            float s = sel.get(), h = hover.get();
            if (h > .01f || s > .01f) {
                // Alpha is 255 × max(0.7·hover, selection). A hovered unselected tab peaks near
                // 178; a selected tab reaches 255.
                g2.setColor(Theme.alpha(Theme.HOVER, (int) (255 * Math.max(h * .7f, s))));
                g2.fillRect(0, 0, getWidth(), getHeight() - 4);
            }
            g2.setFont(Theme.font(Font.BOLD, 14));
            FontMetrics fm = g2.getFontMetrics();
            g2.setColor(Theme.mix(Theme.MUTED, Theme.TEXT, Math.max(s, h)));
            // Centres the text within the area above the 4 px underline strip.
            g2.drawString(text, (getWidth() - fm.stringWidth(text)) / 2,
                    (getHeight() - 4 - fm.getHeight()) / 2 + fm.getAscent());
            if (s > .01f) {                                    // accent underline
                g2.setColor(Theme.alpha(Theme.ACCENT, (int) (255 * s)));
                g2.fillRect(0, getHeight() - 4, getWidth(), 4);
            }
            g2.dispose();
        }
    }

    /** The brand mark + page subtitle at the start of the bar. The "DalvoNix"
     *  project paints the full wordmark; other projects paint the emblem
     *  followed by the project name. */
    private static final class Logo extends JComponent {
        final String project, sub;
        Logo(String project, String sub) {
            this.project = project;
            this.sub = sub;
            // Fixed 290 px width, so the tabs always start at the same x whatever the project
            // name.
            setPreferredSize(new Dimension(290, TitleBar.BAR_HEIGHT));
        }
        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth(g);
            // cy is the shared centre line; artwork 34 px tall drawn from cy − 17 spans 14 to 48.
            final int cy = 31;
            final float h = 34;
            float x = 0;
            // Only this exact project name gets the wordmark; other names get the emblem plus the
            // name in text. x accumulates the drawn width so the subtitle follows. A missing image
            // counts as 0 width.
            if ("DalvoNix".equals(project)) {
                x += Brand.paintLogo(g2, x, cy - h / 2, h) + 12;
            } else {
                x += Brand.paintMark(g2, x, cy - h / 2, h);
                g2.setFont(Theme.font(Font.BOLD, 21));
                FontMetrics tm = g2.getFontMetrics();
                g2.setColor(Theme.TEXT);
                g2.drawString(project, x + 8, cy - tm.getHeight() / 2 + tm.getAscent());
                x += 8 + tm.stringWidth(project) + 10;
            }
            g2.setFont(Theme.font(Font.BOLD, 10.5f));
            FontMetrics fm = g2.getFontMetrics();
            g2.setColor(Theme.MUTED);
            // sub must be non-null, or toUpperCase throws while painting. The +1 moves the
            // subtitle down one pixel.
            g2.drawString(sub.toUpperCase(), x, cy - fm.getHeight() / 2 + fm.getAscent() + 1);
            g2.dispose();
        }
    }

    /** Custom account button: avatar + username + a ▾ marker. */
    private static final class UserChip extends JComponent {
        /**
         * Set directly by setUser; null means signed out.
         */
        String name;
        BufferedImage face;
        Runnable onClick;
        final Anim hover = new Anim(this, 0.25f);
        /** 0→1 while the dropdown is open; turns hover into a softer, sustained wash. */
        final Anim open = new Anim(this, 0.25f);

        UserChip() {
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setToolTipText("Профиль и баланс");
            addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) { if (onClick != null) onClick.run(); }
                public void mouseEntered(MouseEvent e) { hover.to(1); }
                public void mouseExited(MouseEvent e)  { hover.to(0); }
            });
        }

        @Override public Dimension getPreferredSize() {
            String u = name == null ? "" : name;
            // Reserves 66 px around the name for the avatar, gaps and marker. Example: a 50 px
            // name gives an 116×34 chip.
            int w = getFontMetrics(Theme.font(Font.BOLD, 13.5f)).stringWidth(u) + 66;
            return new Dimension(w, 34);
        }

        @Override protected void paintComponent(Graphics g) {
            // Draws nothing when signed out; setUser also hides the chip.
            if (name == null) return;                    // no account chip when logged out
            Graphics2D g2 = Theme.smooth(g);
            int w = getWidth(), h = getHeight();
            // Hover alone reaches a 0.6 mix, while the open state reaches the full CARD2 shade.
            float hv = Math.max(hover.get() * .6f, open.get());
            Theme.panel(g2, 0, 0, w, h, Theme.mix(Theme.CARD, Theme.CARD2, hv));

            // ▾ at the right end; it brightens on hover / when the panel is open.
            g2.setColor(Theme.mix(Theme.MUTED, Theme.TEXT, hv));
            int cx = w - 18, cy = h / 2 - 2;
            // Three bars are each shifted 2 px right and down and narrowed by 4 px (10, 6, 2),
            // forming a downward triangle.
            for (int i = 0; i < 3; i++) g2.fillRect(cx + i * 2, cy + i * 2, 10 - i * 4, 2);

            // At 34 px height the avatar is 22 px square at 6,6, inside a 26 px EDGE frame drawn
            // from 4,4.
            int av = h - 12;
            g2.setColor(Theme.EDGE);
            g2.fillRect(4, 4, av + 4, av + 4);
            if (face != null) {
                // Nearest-neighbour scaling keeps the avatar's pixels hard-edged instead of
                // blurred.
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                g2.drawImage(face, 6, 6, av, av, null);
            } else {
                g2.setColor(Theme.LINE);
                g2.fillRect(6, 6, av, av);
            }

            g2.setColor(Theme.TEXT);
            g2.setFont(Theme.font(Font.BOLD, 13.5f));
            FontMetrics fm = g2.getFontMetrics();
            // The name starts at h + 6, which is 40 px at 34 px height, just past the avatar
            // frame.
            g2.drawString(name, h + 6, (h - fm.getHeight()) / 2 + fm.getAscent());
            g2.dispose();
        }
    }

    /** A hand-drawn minimise / close control on a hover fill. */
    private static final class WinButton extends JComponent {
        final boolean close;
        final Anim hover = new Anim(this, 0.3f);

        WinButton(boolean close, Runnable run) {
            this.close = close;
            setPreferredSize(new Dimension(38, 34));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setToolTipText(close ? "Закрыть" : "Свернуть");
            addMouseListener(new MouseAdapter() {
                // Fires on mouseClicked, so a press that moves before release may not trigger the
                // action.
                public void mouseClicked(MouseEvent e) { run.run(); }
                public void mouseEntered(MouseEvent e) { hover.to(1); }
                public void mouseExited(MouseEvent e)  { hover.to(0); }
            });
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth(g);
            float h = hover.get();
            if (h > .01f) {
                // The close button fades in the danger colour and minimise fades in the normal
                // hover colour, each with alpha proportional to hover.
                g2.setColor(Theme.alpha(close ? Theme.DANGER : Theme.HOVER, (int) (255 * h)));
                g2.fillRect(0, 0, getWidth(), getHeight());
            }
            g2.setColor(Theme.mix(Theme.MUTED, Color.WHITE, h));
            if (close) Icons.close(g2, getWidth() / 2, getHeight() / 2);
            else       Icons.minimize(g2, getWidth() / 2, getHeight() / 2);
            g2.dispose();
        }
    }
}
