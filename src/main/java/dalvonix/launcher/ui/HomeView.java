/*
 * Builds the launcher's main screen: a sidebar of server rows on the left and, on the right, a
 * banner for the selected server, a tab strip, and a card that switches between overview, mods and
 * news pages. The constructor builds every component once; later changes arrive through select,
 * setStatus, setNews and setLocked. Each of these updates shared state (current, statuses, news,
 * locked) and then repaints or rebuilds the parts that read it. Clicks on sidebar rows and news
 * rows go out through the onSelect and onOpenUrl handlers. The view does not change the selection
 * itself; the handler is expected to call select.
 */
package dalvonix.launcher.ui;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicScrollBarUI;

import dalvonix.launcher.servers.ServerEntry;
import dalvonix.launcher.status.NewsClient;
import dalvonix.launcher.status.ServerPinger;
import dalvonix.launcher.ui.kit.Anim;
import dalvonix.launcher.ui.kit.Brand;
import dalvonix.launcher.ui.kit.Glass;
import dalvonix.launcher.ui.kit.Icons;
import dalvonix.launcher.ui.kit.Text;
import dalvonix.launcher.ui.kit.Theme;

/** Главный экран: слева — список серверов, справа — выбранный сервер. */
final class HomeView extends JPanel {

    /**
     * Preferred width of the sidebar card; BorderLayout.WEST honours this width and stretches the
     * height, so the height of 10 given with it has no effect.
     */
    private static final int SIDEBAR = 262;
    /**
     * Shared text width: the overview description wraps at it, news rows ask for it as their
     * preferred width, and ModsFlow falls back to it plus 30 before its parent has a size.
     */
    private static final int TEXT_WIDTH = 640;

    /**
     * Sidebar rows in server order, filled by sidebar(); select, setStatus and setLocked walk this
     * list to reach each row.
     */
    private final List<Item> items = new ArrayList<>();
    /**
     * Latest ping result per entry; a missing key or a null value both read as "no result yet" in
     * the banner and as offline in rows and the total.
     */
    private final Map<ServerEntry, ServerPinger.Status> statuses = new HashMap<>();
    /**
     * Decoded art keyed by server id; a null value means both lookups failed, and paintArt then
     * draws the fallback mark.
     */
    private final Map<String, BufferedImage> images = new HashMap<>();

    private final Banner banner;
    private final List<Tab> tabs = new ArrayList<>();
    private final CardLayout pages = new CardLayout();
    /**
     * Card names "overview", "mods" and "news" must match the ids given to the tabs in tabsRow,
     * because showTab passes a tab id straight to the CardLayout.
     */
    private final JPanel pageHost = new JPanel(pages);
    private final JPanel overview = new JPanel(new BorderLayout(0, 14));
    private final ModsFlow mods = new ModsFlow();
    private final JPanel newsList = new JPanel();
    /**
     * Holds a single space until updateTotal sets the real text during sidebar().
     */
    private final JLabel sideOnline = Text.small(" ");

    /**
     * Replaced only by setNews, which stores its own non-null copy; fillOverview reads the first
     * element as the latest news.
     */
    private List<NewsClient.Item> news = new ArrayList<>();

    /**
     * Null until the first select; the banner painters and fillOverview return early while it is
     * null.
     */
    private ServerEntry current;
    private Consumer<String> openUrl;
    private Consumer<ServerEntry> onSelect;
    /**
     * While true, clicks on sidebar rows are ignored and setLocked shows the default cursor over
     * them.
     */
    private boolean locked;

    /**
     * first must be non-null, because select reads entry.info.mods without a null check.
     */
    HomeView(List<ServerEntry> servers, ServerEntry first, PlayBar playBar) {
        super(new BorderLayout(18, 0));
        setOpaque(false);
        setBorder(new EmptyBorder(4, 22, 22, 22));

        // Tries the path named in the server info first, then banners/<id>.jpg; a null result from
        // both is still stored, so every id has a key.
        for (ServerEntry s : servers) {
            BufferedImage img = loadImage(s.info.banner);
            if (img == null) {
                img = loadImage("banners/" + s.id + ".jpg");
            }
            images.put(s.id, img);
        }

        // Order matters: sidebar() fills items and tabsRow() fills tabs before select runs, and
        // banner is assigned before select calls banner.repaint().
        add(sidebar(servers), BorderLayout.WEST);

        JPanel pane = new JPanel(new BorderLayout(0, 10));
        pane.setOpaque(false);

        Col top = new Col();
        banner = new Banner(playBar);
        top.add(banner, true).gap(12);
        top.add(tabsRow(), true);
        pane.add(top, BorderLayout.NORTH);

        Glass card = new Glass(new BorderLayout());
        card.pad(16, 20, 14, 14);
        pageHost.setOpaque(false);
        overview.setOpaque(false);
        pageHost.add(overview, "overview");
        pageHost.add(scroll(mods), "mods");

        newsList.setOpaque(false);
        newsList.setLayout(new BoxLayout(newsList, BoxLayout.Y_AXIS));
        JPanel newsPane = new JPanel(new BorderLayout());
        newsPane.setOpaque(false);
        newsPane.add(newsList, BorderLayout.NORTH);
        pageHost.add(newsPane, "news");

        card.add(pageHost, BorderLayout.CENTER);
        pane.add(card, BorderLayout.CENTER);
        add(pane, BorderLayout.CENTER);

        // showTab runs before select so the overview card is visible and its tab is highlighted
        // from the start.
        showTab("overview");
        select(first);
        // Passing null installs an empty news list, shows the empty-news placeholder on the news
        // page and rebuilds the overview without a news block.
        setNews(null);
    }

    /**
     * Builds the glass card with a heading, the online label and a scrollable column of one Item
     * per server, registering each Item in items.
     */
    private JComponent sidebar(List<ServerEntry> servers) {
        Glass card = new Glass(new BorderLayout(0, 12));
        card.pad(18, 12, 12, 12);
        card.setPreferredSize(new Dimension(SIDEBAR, 10));

        Col head = new Col();
        head.setBorder(new EmptyBorder(0, 6, 0, 6));
        head.add(Text.pixel("Серверы", 16f, Theme.TEXT), false).gap(8);
        sideOnline.setForeground(Theme.DIM);
        head.add(sideOnline, false);
        card.add(head, BorderLayout.NORTH);

        JPanel col = new JPanel();
        col.setOpaque(false);
        col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));
        for (ServerEntry s : servers) {
            Item item = new Item(s);
            items.add(item);
            item.setAlignmentX(LEFT_ALIGNMENT);
            col.add(item);
            // The 8-pixel strut follows every row, including the last one.
            col.add(Box.createVerticalStrut(8));
        }
        card.add(scroll(col), BorderLayout.CENTER);
        updateTotal();
        return card;
    }

    /** Суммарный онлайн по всем серверам, ответившим на пинг. */
    private void updateTotal() {
        // Adds players only from statuses that report online; for example, two online servers with
        // 12 and 30 players show 42. If none is online, the text shows the number of sidebar rows
        // instead.
        int sum = 0;
        boolean any = false;
        for (ServerPinger.Status st : statuses.values()) {
            if (st != null && st.online) {
                sum += st.players;
                any = true;
            }
        }
        sideOnline.setText(any ? "Сейчас играют: " + sum : "Серверов в сети: " + items.size());
    }

    private JPanel tabsRow() {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        row.setOpaque(false);
        for (String[] t : new String[][]{
                {"overview", "Обзор"}, {"mods", "Моды"}, {"news", "Новости"}}) {
            Tab tab = new Tab(t[0], t[1]);
            tabs.add(tab);
            row.add(tab);
            row.add(Box.createHorizontalStrut(6));
        }
        return row;
    }

    void onOpenUrl(Consumer<String> handler) {
        this.openUrl = handler;
    }

    void onSelect(Consumer<ServerEntry> handler) {
        this.onSelect = handler;
    }

    /**
     * Stores the ping result, repaints only the rows for that entry, repaints the banner if the
     * entry is the selected one, and recomputes the total.
     */
    void setStatus(ServerEntry entry, ServerPinger.Status status) {
        statuses.put(entry, status);
        for (Item item : items) {
            // Rows are matched by reference, so the entry passed in must be the same object the
            // view was built with.
            if (item.entry == entry) {
                item.repaint();
            }
        }
        if (entry == current) {
            banner.repaint();
        }
        updateTotal();
    }

    /**
     * Only changes cursors and the flag; the click handler in Item checks the flag at click time.
     */
    void setLocked(boolean locked) {
        this.locked = locked;
        for (Item item : items) {
            item.setCursor(Cursor.getPredefinedCursor(locked ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR));
        }
    }

    /**
     * Moves the selection highlight, reloads the mods page, retitles the mods tab and rebuilds the
     * overview; the parent layout is then revalidated because page contents change.
     */
    void select(ServerEntry entry) {
        current = entry;
        for (Item item : items) {
            item.setSelected(item.entry == entry);
        }
        // ModsFlow.set copies the list, so later edits to entry.info.mods are not seen until the
        // next select.
        mods.set(entry.info.mods);
        for (Tab tab : tabs) {
            if (tab.id.equals("mods")) {
                // For example, three mods give the title "Моды · 3"; an empty list keeps the plain
                // title.
                tab.setTitle(entry.info.mods.isEmpty() ? "Моды" : "Моды · " + entry.info.mods.size());
            }
        }
        fillOverview();
        banner.repaint();
        revalidate();
        repaint();
    }

    /**
     * Keeps a copy of the list, rebuilds the news page from scratch and refreshes the overview,
     * whose latest-news block depends on the list.
     */
    void setNews(List<NewsClient.Item> news) {
        this.news = news == null ? new ArrayList<>() : new ArrayList<>(news);
        newsList.removeAll();
        if (this.news.isEmpty()) {
            newsList.add(Text.body("Новостей пока нет."));
        }
        for (int i = 0; i < this.news.size(); i++) {
            if (i > 0) {
                newsList.add(Box.createVerticalStrut(10));
            }
            // News page rows are built with 3 as their line count; the overview builds its own row
            // for the first item with 2.
            NewsRow row = new NewsRow(this.news.get(i), 3);
            row.setAlignmentX(LEFT_ALIGNMENT);
            newsList.add(row);
        }
        fillOverview();
        newsList.revalidate();
        newsList.repaint();
    }

    /** Обзор: описание сервера + последняя новость. */
    private void fillOverview() {
        // Rebuilds the overview card from current and news; it does nothing before the first
        // select.
        if (current == null) {
            return;
        }
        overview.removeAll();
        // Falls back from the description to the tagline to a placeholder; both strings are
        // expected to be non-null, since isEmpty is called on them directly.
        String text = !current.info.description.isEmpty() ? current.info.description
                : (!current.tagline.isEmpty() ? current.tagline
                : "Описание появится перед открытием сервера.");
        overview.add(Text.wrap(text, TEXT_WIDTH, 13.5f, Theme.MUTED), BorderLayout.NORTH);

        // Only the first news item appears here, wrapped in a labelled block under the
        // description.
        if (!news.isEmpty()) {
            JPanel latest = new JPanel(new BorderLayout(0, 8));
            latest.setOpaque(false);
            latest.add(Text.eyebrow("Последняя новость"), BorderLayout.NORTH);
            latest.add(new NewsRow(news.get(0), 2), BorderLayout.CENTER);
            overview.add(latest, BorderLayout.CENTER);
        }
        overview.revalidate();
        overview.repaint();
    }

    /**
     * Switches the card and moves the highlight; the id must be one of the card names registered
     * in the constructor.
     */
    private void showTab(String id) {
        pages.show(pageHost, id);
        for (Tab tab : tabs) {
            tab.setSelected(tab.id.equals(id));
        }
    }

    /**
     * Reads an image from the classpath; any rejected path, missing resource or read failure gives
     * null.
     */
    private static BufferedImage loadImage(String path) {
        // Whitelist безопасного пути: не даём ссылаться на произвольные classpath-ресурсы
        // через «../».
        if (path == null || path.isEmpty()
                || !path.matches("[A-Za-z0-9_./-]+") || path.contains("..")) {
            return null;
        }
        // Resolved under /assets/ on the classpath; try-with-resources closes the stream, and
        // getResourceAsStream returns null when nothing is found.
        try (InputStream in = HomeView.class.getResourceAsStream("/assets/" + path)) {
            // ImageIO.read also returns null when no reader recognises the data.
            return in == null ? null : ImageIO.read(in);
        } catch (Exception e) {
            // Any exception while reading is treated as no image, so one bad asset never stops the
            // view from being built.
            return null;
        }
    }

    /** Картинка сервера, а без неё — фирменный знак на цветовой подложке. */
    private void paintArt(Graphics2D g, ServerEntry entry, float x, float y, float w, float h, float seal) {
        // Fills the rectangle x, y, w, h with the server's picture, or with a tinted background
        // and a half-transparent brand mark; seal is the mark size passed to Brand.paintMark.
        BufferedImage img = images.get(entry.id);
        if (img != null) {
            // Масштаб с сохранением пропорций до заполнения области, обрезка по центру.
            float scale = Math.max(w / img.getWidth(), h / img.getHeight());
            // Worked example: a 400×200 image in a 46×46 tile gives scale max(0.115, 0.23) = 0.23,
            // so it is drawn 92×46 starting 23 pixels left of x; the caller's clip removes the
            // overflow.
            float dw = img.getWidth() * scale;
            float dh = img.getHeight() * scale;
            g.drawImage(img, Math.round(x + (w - dw) / 2), Math.round(y + (h - dh) / 2),
                    Math.round(dw), Math.round(dh), null);
            return;
        }
        // Запасной вариант — знак на цветовой подложке.
        Color[] tones = {Theme.MAGIC, Theme.AQUA, Theme.GOLD, Theme.ACCENT};
        // Masking off the sign bit keeps the index non-negative for any hash, so each id always
        // maps to the same one of the four tones.
        Color tone = tones[(entry.id.hashCode() & 0x7fffffff) % tones.length];
        g.setColor(Theme.mix(Theme.CARD2, tone, 0.22f));
        g.fill(new Rectangle2D.Float(x, y, w, h));
        Composite saved = g.getComposite();
        // The mark is centred on a span 360/256 times seal wide; in a 46-pixel sidebar tile seal
        // is 27.6, the span is about 38.8 and the left offset about 3.6. On areas wider than 200
        // it is pushed right by 22% of the width.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
        // Знак центрируется в области; на широкой области смещается вправо.
        Brand.paintMark(g, x + (w - seal * 360f / 256f) / 2f + (w > 200 ? w * 0.22f : 0), y + (h - seal) / 2f, seal);
        g.setComposite(saved);
    }

    /** Квадратная фасета с центром в (cx, cy). */
    private static void facet(Graphics2D g, float cx, float cy, float r, Color fill) {
        // Side length is twice the rounded radius minus 2, so r = 5 draws an 8×8 square from cx −
        // 4 to cx + 4.
        g.setColor(fill);
        int s = Math.round(r) * 2 - 2;
        g.fillRect(Math.round(cx) - s / 2, Math.round(cy) - s / 2, s, s);
    }

    /* ---------- строка сервера ---------- */

    private final class Item extends JComponent {
        /**
         * Compared by reference in select and setStatus to find this row.
         */
        final ServerEntry entry;
        /**
         * Hover and selection levels; to() sets the target and get() is read as a float in paint
         * to blend colours.
         */
        private final Anim hover = new Anim(this, 0.25f);
        private final Anim sel = new Anim(this, 0.25f);

        Item(ServerEntry entry) {
            this.entry = entry;
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setToolTipText(entry.tagline.isEmpty() ? null : entry.tagline);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Only reports the click; the highlight moves when the handler calls select,
                    // and nothing happens while the view is locked or no handler is set.
                    if (!locked && onSelect != null) {
                        onSelect.accept(Item.this.entry);
                    }
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    hover.to(1f);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    hover.to(0f);
                }
            });
        }

        void setSelected(boolean value) {
            sel.to(value ? 1f : 0f);
        }

        @Override
        public Dimension getPreferredSize() {
            // With an unbounded maximum width and a fixed height of 70, BoxLayout stretches each
            // row to the column width without making it taller.
            return new Dimension(222, 70);
        }

        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, 70);
        }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = Theme.smooth(g0);
            int w = getWidth();
            int h = getHeight();
            float sel = this.sel.get();
            float hov = this.hover.get();

            // The background is only painted once either level exceeds 0.01; hover alone reaches
            // at most 60% of the blend toward CARD2.
            if (sel > 0.01f || hov > 0.01f) {
                Theme.panel(g, 0, 0, w, h, Theme.mix(Theme.CARD, Theme.CARD2, Math.max(sel, hov * 0.6f)));
            }
            if (sel > 0.01f) {
                // The accent stripe's alpha follows the selection level, from 0 to 255.
                g.setColor(Theme.alpha(Theme.ACCENT, (int) (255 * sel)));
                g.fillRect(2, 2, 4, h - 4);
            }

            // The thumbnail is a 46-pixel square; at the 70-pixel row height py = 12. A 2-pixel
            // EDGE border surrounds it.
            int pic = 46;
            int px = 14;
            int py = (h - pic) / 2;
            g.setColor(Theme.EDGE);
            g.fillRect(px - 2, py - 2, pic + 4, pic + 4);
            // The clip is saved and restored so the thumbnail crop does not limit the text and bar
            // drawn after it.
            Shape clip = g.getClip();
            g.clipRect(px, py, pic, pic);
            paintArt(g, entry, px, py, pic, pic, pic * 0.6f);
            g.setClip(clip);

            // Text starts at 14 + 46 + 12 = 72; the name is cut to fit the width minus that offset
            // and 22 more pixels.
            int tx = px + pic + 12;
            boolean soon = entry.state == ServerEntry.State.SOON;

            g.setFont(Theme.font(Font.BOLD, 14.5f));
            FontMetrics fm = g.getFontMetrics();
            g.setColor(Theme.mix(Theme.mix(Theme.MUTED, Theme.TEXT, hov), Theme.TEXT, sel));
            g.drawString(Theme.ellipsize(entry.name, fm, w - tx - 22), tx, 25);

            g.setFont(Theme.font(Font.PLAIN, 11.5f));
            g.setColor(soon ? Theme.WARN : Theme.DIM);
            // Server entries in the SOON state show a warning label in place of the version; an
            // empty version shows a dash.
            g.drawString(soon ? "в разработке" : (entry.version.isEmpty() ? "—" : entry.version), tx, 42);

            ServerPinger.Status st = statuses.get(entry);
            boolean online = st != null && st.online;
            // Fill is the share of slots taken, capped at 1; for example 30 of 120 players gives
            // 0.25, which is 25 pixels of a 98-pixel bar in a 222-wide row. A max of zero or less
            // gives 0 and avoids dividing by it.
            float fill = online && st.max > 0 ? Math.min(1f, (float) st.players / st.max) : 0f;
            int barW = w - tx - 52;
            int barY = 52;
            g.setColor(Theme.EDGE);
            g.fillRect(tx, barY, barW, 4);
            if (online) {
                g.setColor(Theme.ACCENT);
                // An online server always shows at least 4 pixels of bar, even with no players.
                g.fillRect(tx, barY, Math.max(4, Math.round(barW * fill)), 4);
            }

            g.setFont(Theme.font(Font.BOLD, 11.5f));
            FontMetrics cfm = g.getFontMetrics();
            // Right-aligned 12 pixels from the edge, on the same line as the bar.
            String meta = online ? String.valueOf(st.players) : (soon ? "скоро" : "—");
            g.setColor(online ? Theme.TEXT : Theme.DIM);
            g.drawString(meta, w - 12 - cfm.stringWidth(meta), barY + 5);
            g.dispose();
        }
    }

    /* ---------- крупный баннер ---------- */

    private final class Banner extends JPanel {
        /**
         * Stacks the fact chips (north), the name and status line (centre) and the play bar
         * (south) over the painted art; the preferred height is 268.
         */
        Banner(PlayBar playBar) {
            super(new BorderLayout());
            setOpaque(false);
            setBorder(new EmptyBorder(18, 22, 16, 18));
            setPreferredSize(new Dimension(10, 268));

            // Чипы фактов.
            add(new JComponent() {
                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(10, 28);
                }

                @Override
                protected void paintComponent(Graphics g0) {
                    // Chips are listed only for non-empty fields, so a server with no version,
                    // mode, wipe or mods shows an empty strip.
                    if (current == null) {
                        return;
                    }
                    Graphics2D g = Theme.smooth(g0);
                    List<String> chips = new ArrayList<>();
                    if (!current.version.isEmpty()) {
                        chips.add(current.version);
                    }
                    if (!current.info.mode.isEmpty()) {
                        chips.add(current.info.mode);
                    }
                    if (!current.info.wipe.isEmpty()) {
                        chips.add("вайп " + current.info.wipe);
                    }
                    if (!current.info.mods.isEmpty()) {
                        chips.add(current.info.mods.size() + " модов");
                    }
                    g.setFont(Theme.font(Font.BOLD, 12f));
                    FontMetrics fm = g.getFontMetrics();
                    // Each chip is the text width plus 22 wide and 26 tall, with a 6-pixel gap; a
                    // 40-pixel label takes 62 pixels, and the next chip starts at 68.
                    int x = 0;
                    for (String chip : chips) {
                        int cw = fm.stringWidth(chip) + 22;
                        g.setColor(Theme.alpha(Theme.BG, 225));
                        g.fillRect(x, 0, cw, 26);
                        Theme.frame(g, x, 0, cw, 26, 2, Theme.EDGE);
                        g.setColor(Theme.TEXT);
                        // Centres the text in the 26-pixel chip using the font height and ascent.
                        g.drawString(chip, x + 11, (26 - fm.getHeight()) / 2 + fm.getAscent());
                        x += cw + 6;
                    }
                    g.dispose();
                }
            }, BorderLayout.NORTH);

            // Внизу строка статуса (пинг/онлайн), над ней — название сервера.
            add(new JComponent() {
                @Override
                protected void paintComponent(Graphics g0) {
                    if (current == null) {
                        return;
                    }
                    Graphics2D g = Theme.smooth(g0);
                    int h = getHeight();

                    ServerPinger.Status st = statuses.get(current);
                    boolean online = st != null && st.online;
                    String text;
                    Color dot;
                    // Checks run in a fixed order: SOON, then an empty host, then no ping result,
                    // then online, otherwise not responding. A SOON server never shows ping data,
                    // even when it has some.
                    if (current.state == ServerEntry.State.SOON) {
                        text = "В разработке";
                        dot = Theme.WARN;
                    } else if (current.host.isEmpty()) {
                        text = "Адрес появится перед открытием";
                        dot = Theme.DIM;
                    } else if (st == null) {
                        text = "Проверяем сервер…";
                        dot = Theme.DIM;
                    } else if (online) {
                        text = st.players + " из " + st.max + " игроков · " + st.pingMs + " мс";
                        dot = Theme.OK;
                    } else {
                        text = "Сервер не отвечает";
                        dot = Theme.DANGER;
                    }

                    g.setFont(Theme.font(Font.PLAIN, 13f));
                    FontMetrics sfm = g.getFontMetrics();
                    // Everything is placed from a baseline 10 pixels above the bottom, so the name
                    // and status stay anchored to the bottom however tall this component gets.
                    int baseline = h - 10;
                    g.setColor(dot);
                    // An 8-pixel dot, roughly centred on the status text's ascent, in the colour
                    // chosen above.
                    g.fillRect(1, baseline - sfm.getAscent() / 2 - 3, 8, 8);
                    g.setColor(Theme.alpha(Theme.TEXT, 220));
                    g.drawString(text, 16, baseline);

                    g.setFont(Theme.pixel(24f));
                    Theme.crisp(g);
                    FontMetrics fm = g.getFontMetrics();
                    String name = Theme.ellipsize(current.name, fm, getWidth() - 4);
                    // The name baseline sits one status-line height plus 8 pixels above the status
                    // baseline.
                    int y = baseline - sfm.getHeight() - 8;
                    g.setColor(Theme.EDGE);
                    // The name is drawn twice: first offset 3 pixels in the edge colour as a
                    // shadow, then on top in the text colour.
                    g.drawString(name, 3, y + 3);
                    g.setColor(Theme.TEXT);
                    g.drawString(name, 0, y);
                    g.dispose();
                }
            }, BorderLayout.CENTER);

            JPanel south = new JPanel(new BorderLayout());
            south.setOpaque(false);
            south.setBorder(new EmptyBorder(12, 0, 0, 0));
            south.add(playBar, BorderLayout.CENTER);
            add(south, BorderLayout.SOUTH);
        }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = Theme.smooth(g0);
            int w = getWidth();
            int h = getHeight();

            // Filling with EDGE and then clipping to a rectangle inset by 2 pixels leaves a
            // 2-pixel frame around the art.
            g.setColor(Theme.EDGE);
            g.fillRect(0, 0, w, h);
            Shape old = g.getClip();
            g.clipRect(2, 2, w - 4, h - 4);
            // The mark size is 62% of the banner height; with no selection only the frame and
            // veils are drawn.
            if (current != null) {
                paintArt(g, current, 0, 0, w, h, h * 0.62f);
            }
            // Слева текст читается по тёмной вуали, дальше картинка открывается.
            g.setPaint(new LinearGradientPaint(0, 0, w, 0,
                    new float[]{0f, 0.55f, 1f},
                    new Color[]{Theme.alpha(Theme.BG, 225), Theme.alpha(Theme.BG, 130), Theme.alpha(Theme.BG, 40)}));
            g.fillRect(0, 0, w, h);
            // The second gradient darkens from 45% of the height down to alpha 240 at the bottom,
            // behind the name and status text.
            g.setPaint(new GradientPaint(0, h * 0.45f, Theme.alpha(Theme.BG, 0),
                    0, h, Theme.alpha(Theme.BG, 240)));
            // The rectangle runs past the bottom edge; the clip set above cuts it to the frame.
            g.fillRect(0, (int) (h * 0.45f), w, h);
            g.setClip(old);
            g.dispose();
        }
    }

    /* ---------- вкладки ---------- */

    private final class Tab extends JComponent {
        /**
         * Must match a card name in pageHost; showTab and select look tabs up by this id.
         */
        final String id;
        private String title;
        private final Anim sel = new Anim(this, 0.25f);
        private final Anim hover = new Anim(this, 0.25f);

        Tab(String id, String title) {
            this.id = id;
            this.title = title;
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Tabs switch pages directly through showTab, with no handler and no lock
                    // check.
                    showTab(id);
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    hover.to(1f);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    hover.to(0f);
                }
            });
        }

        /**
         * Revalidates because the preferred width is computed from the title.
         */
        void setTitle(String title) {
            this.title = title;
            revalidate();
            repaint();
        }

        void setSelected(boolean value) {
            sel.to(value ? 1f : 0f);
        }

        @Override
        public Dimension getPreferredSize() {
            // Width is the title width plus 44: 30 pixels before the text, where the facet sits,
            // and 14 after it.
            int w = getFontMetrics(Theme.font(Font.BOLD, 14f)).stringWidth(title) + 44;
            return new Dimension(w, 34);
        }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = Theme.smooth(g0);
            int w = getWidth();
            int h = getHeight();
            float sel = this.sel.get();
            float hov = this.hover.get();

            if (sel > 0.01f || hov > 0.01f) {
                Theme.panel(g, 0, 0, w, h, Theme.mix(Theme.BG2, Theme.CARD2, Math.max(sel, hov * 0.5f)));
            }
            // An 8-pixel facet centred at x = 18, coloured from LINE toward ACCENT as the
            // selection level rises.
            facet(g, 18, h / 2f, 5f, Theme.mix(Theme.LINE, Theme.ACCENT, sel));

            g.setFont(Theme.font(Font.BOLD, 14f));
            FontMetrics fm = g.getFontMetrics();
            g.setColor(Theme.mix(Theme.MUTED, Theme.TEXT, Math.max(sel, hov)));
            g.drawString(title, 30, (h - fm.getHeight()) / 2 + fm.getAscent());
            g.dispose();
        }
    }

    /* ---------- сетка модов ---------- */

    private static final class ModsFlow extends JComponent {
        /**
         * Every chip is 30 pixels tall, and rows and chips are 8 pixels apart.
         */
        private static final int H = 30;
        private static final int GAP = 8;
        private List<String> mods = new ArrayList<>();

        /**
         * Copies the list; the caller's list must be non-null.
         */
        void set(List<String> mods) {
            this.mods = new ArrayList<>(mods);
            revalidate();
            repaint();
        }

        /**
         * Takes the parent width minus 8 once the parent is laid out, otherwise 670; the parent is
         * the anchor panel made by scroll().
         */
        private int width() {
            Container parent = getParent();
            return parent != null && parent.getWidth() > 0 ? parent.getWidth() - 8 : TEXT_WIDTH + 30;
        }

        /**
         * Lays chips left to right and wraps when one would overflow; e.g. three 120-wide chips at
         * maxWidth 300 land at x 0 and 128 on row y 0, then the third wraps to y 38.
         */
        private List<Rectangle> layoutChips(FontMetrics fm, int maxWidth) {
            List<Rectangle> out = new ArrayList<>();
            int x = 0;
            int y = 0;
            for (String mod : mods) {
                int cw = fm.stringWidth(mod) + 26;
                // The x > 0 check means a chip wider than maxWidth is still placed, alone on its
                // own line, instead of looping or being skipped.
                if (x > 0 && x + cw > maxWidth) {
                    x = 0;
                    y += H + GAP;
                }
                out.add(new Rectangle(x, y, cw, H));
                x += cw + GAP;
            }
            return out;
        }

        @Override
        public Dimension getPreferredSize() {
            // With no mods the preferred height is 24, enough for the placeholder line that paint
            // draws.
            if (mods.isEmpty()) {
                return new Dimension(10, 24);
            }
            FontMetrics fm = getFontMetrics(Theme.font(Font.BOLD, 12.5f));
            List<Rectangle> boxes = layoutChips(fm, width());
            Rectangle last = boxes.get(boxes.size() - 1);
            // Height is the last chip's top plus one chip and 2 pixels; the three-chip example
            // gives 38 + 30 + 2 = 70.
            return new Dimension(width(), last.y + H + 2);
        }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = Theme.smooth(g0);
            g.setFont(Theme.font(Font.BOLD, 12.5f));
            FontMetrics fm = g.getFontMetrics();
            if (mods.isEmpty()) {
                g.setFont(Theme.font(Font.PLAIN, 13.5f));
                g.setColor(Theme.MUTED);
                g.drawString("Список модов появится перед открытием сервера.", 0, 16);
                g.dispose();
                return;
            }
            // Uses the same font and width as getPreferredSize, so the painted chips match the
            // measured size.
            List<Rectangle> boxes = layoutChips(fm, width());
            for (int i = 0; i < boxes.size(); i++) {
                Rectangle b = boxes.get(i);
                // Mods whose names start with "Prime" get the MAGIC-tinted fill, frame and text.
                boolean branded = mods.get(i).startsWith("Prime");
                g.setColor(branded ? Theme.mix(Theme.CARD, Theme.MAGIC, 0.2f) : Theme.CARD2);
                g.fillRect(b.x, b.y, b.width, b.height);
                Theme.frame(g, b.x, b.y, b.width, b.height, 2,
                        branded ? Theme.mix(Theme.EDGE, Theme.MAGIC, 0.55f) : Theme.EDGE);
                g.setColor(branded ? Theme.MAGIC : Theme.TEXT);
                g.drawString(mods.get(i), b.x + 13, b.y + (H - fm.getHeight()) / 2 + fm.getAscent());
            }
            g.dispose();
        }
    }

    /* ---------- строка новости ---------- */

    private final class NewsRow extends JComponent {
        private final NewsClient.Item item;
        /**
         * Stored from the constructor; only the drawing below decides what is shown.
         */
        private final int lines;
        private final Anim hover = new Anim(this, 0.25f);

        /**
         * Rows with an empty url get no hand cursor and no listener, so they neither react to
         * hover nor open anything.
         */
        NewsRow(NewsClient.Item item, int lines) {
            this.item = item;
            this.lines = lines;
            if (!item.url.isEmpty()) {
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        if (openUrl != null) {
                            // The click is ignored when no handler has been set through onOpenUrl.
                            openUrl.accept(item.url);
                        }
                    }

                    @Override
                    public void mouseEntered(MouseEvent e) {
                        hover.to(1f);
                    }

                    @Override
                    public void mouseExited(MouseEvent e) {
                        hover.to(0f);
                    }
                });
            }
        }

        // Высота фиксирована и не зависит от количества строк.
        @Override
        public Dimension getPreferredSize() {
            return new Dimension(TEXT_WIDTH, 54);
        }

        @Override
        public Dimension getMaximumSize() {
            // Like sidebar rows, news rows stretch across the column in BoxLayout but keep their
            // fixed height.
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = Theme.smooth(g0);
            int w = getWidth();
            int h = getHeight();
            float hov = hover.get();

            // Hover blends the fill up to halfway toward LINE.
            Theme.panel(g, 0, 0, w, h, Theme.mix(Theme.CARD2, Theme.LINE, hov * 0.5f));

            g.setFont(Theme.font(Font.BOLD, 10.5f));
            g.setColor(Theme.ACCENT);
            // The header uses the tag, or a default word when it is empty, followed by the date if
            // present, in upper case.
            g.drawString(((item.tag.isEmpty() ? "Новость" : item.tag) + (item.date.isEmpty() ? "" : "  ·  " + item.date)).toUpperCase(), 14, 18);

            // Заголовок и текст в одну строку.
            g.setFont(Theme.font(Font.BOLD, 14f));
            FontMetrics tfm = g.getFontMetrics();
            // The title is capped at half the row width but never below 80 pixels; in a 640-wide
            // row it gets up to 320.
            String title = Theme.ellipsize(item.title, tfm, Math.max(80, w / 2));
            g.setColor(Theme.TEXT);
            g.drawString(title, 14, 40);
            // The body text starts 12 pixels after the drawn title's actual width, so a short
            // title leaves more room for the body.
            int sx = 14 + tfm.stringWidth(title) + 12;
            g.setFont(Theme.font(Font.PLAIN, 12.5f));
            FontMetrics bfm = g.getFontMetrics();
            g.setColor(Theme.MUTED);
            // 34 pixels stay free at the right for the link icon.
            g.drawString(Theme.ellipsize(item.text, bfm, w - sx - 34), sx, 40);

            if (!item.url.isEmpty()) {
                g.setColor(Theme.mix(Theme.DIM, Theme.ACCENT, hov));
                // The icon is drawn only for rows that can open a url, shifting from DIM toward
                // ACCENT with hover.
                Icons.external(g, w - 18, h / 2f, 9f);
            }
            g.dispose();
        }
    }

    /**
     * Wraps a view in a transparent scroll pane with vertical scrolling only and a slim custom
     * scrollbar; the sidebar column and the mods page use it.
     */
    private static JScrollPane scroll(JComponent view) {
        // Анкор North: без него BorderLayout тянет содержимое на всю высоту
        // viewport'а.
        JPanel anchor = new JPanel(new BorderLayout());
        anchor.setOpaque(false);
        anchor.add(view, BorderLayout.NORTH);

        // Because horizontal scrolling is never allowed, content wider than the viewport is cut,
        // which is why ModsFlow wraps to its parent's width.
        JScrollPane sp = new JScrollPane(anchor,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        sp.setBorder(null);
        sp.setViewportBorder(null);
        sp.getVerticalScrollBar().setUnitIncrement(16);
        sp.getVerticalScrollBar().setOpaque(false);
        // A 6-pixel-wide bar with 16-pixel steps per wheel or arrow unit.
        sp.getVerticalScrollBar().setPreferredSize(new Dimension(6, 10));
        sp.getVerticalScrollBar().setUI(new BasicScrollBarUI() {
            @Override
            protected JButton createDecreaseButton(int orientation) {
                // Both arrow buttons are zero-sized, so the thumb uses the full track length.
                return zero();
            }

            @Override
            protected JButton createIncreaseButton(int orientation) {
                return zero();
            }

            private JButton zero() {
                JButton b = new JButton();
                b.setPreferredSize(new Dimension(0, 0));
                return b;
            }

            // The track is left unpainted so the card shows through behind the thumb.
            @Override
            protected void paintTrack(Graphics g, JComponent c, Rectangle r) {
            }

            @Override
            protected void paintThumb(Graphics g0, JComponent c, Rectangle r) {
                // An empty thumb rectangle is skipped; otherwise the thumb is a flat LINE-coloured
                // block.
                if (r.isEmpty()) {
                    return;
                }
                Graphics2D g = Theme.smooth(g0);
                g.setColor(Theme.LINE);
                g.fillRect(r.x, r.y, r.width, r.height);
                g.dispose();
            }
        });
        return sp;
    }
}
