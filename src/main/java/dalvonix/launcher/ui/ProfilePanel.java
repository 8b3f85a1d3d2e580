/*
 * Builds a fixed-width profile card that shows the player's head and name, two balance tiles, and
 * a form for sending coins to a chosen server. refresh() loads the wallet in a SwingWorker, and
 * its done() fills in the balance and server list, keeping the earlier server selection where it
 * can. transfer() checks the amount against the loaded coin balance and sends the transfer in a
 * second worker. The busy flag and setFormEnabled lock the form while a transfer runs, and a
 * balance of -1 means unknown. The cabinet button gets no listener in this class.
 */
package dalvonix.launcher.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import dalvonix.launcher.auth.AuthClient;
import dalvonix.launcher.auth.WalletClient;
import dalvonix.launcher.ui.kit.Glass;
import dalvonix.launcher.ui.kit.Text;
import dalvonix.launcher.ui.kit.Theme;
import dalvonix.launcher.ui.kit.UiButton;
import dalvonix.launcher.ui.kit.UiField;

/**
 * Карточка профиля: голова и ник игрока, баланс монет/рубинов и перевод
 * монет на сервер.
 */
final class ProfilePanel extends Glass {

    /**
     * Fixed card width; Head and Balance prefer W - 32, which matches the 16 px side padding set
     * in the constructor.
     */
    static final int W = 320;

    private final WalletClient wallet;
    /**
     * Read on every use so the current session token is picked up; null is treated as "balance
     * unavailable" by refresh().
     */
    private final Supplier<String> token;

    private final Head head = new Head();
    private final Balance balance = new Balance();
    private final UiButton server = new UiButton("—", UiButton.Kind.GHOST).fontSize(13f);
    private final JTextField amount = UiField.text("Сколько монет");
    private final UiButton send = new UiButton("Перевести", UiButton.Kind.PRIMARY).fontSize(13.5f);
    private final JLabel status = Text.small(" ");
    final UiButton cabinet = new UiButton("Кабинет на сайте", UiButton.Kind.LINK).fontSize(12.5f);

    /**
     * Replaced on each successful refresh; serverIndex always points into this list when it is
     * non-empty.
     */
    private List<WalletClient.Server> servers = Collections.emptyList();
    private int serverIndex;
    /**
     * True from the start of a transfer until its done() runs, so a second Enter or click is
     * ignored.
     */
    private boolean busy;

    ProfilePanel(WalletClient wallet, Supplier<String> token) {
        super(new BorderLayout());
        this.wallet = wallet;
        this.token = token;
        pad(16, 16, 14, 16);

        Col col = new Col();
        col.add(head, true).gap(14);

        col.add(balance, true).gap(16);

        col.add(Text.eyebrow("Перевод монет на сервер"), false).gap(8);
        col.add(server, true).gap(8);

        amount.setPreferredSize(new Dimension(150, 38));
        send.setPreferredSize(new Dimension(130, 38));
        col.add(Col.row(8, amount, send), true).gap(8);
        col.add(status, true).gap(6);
        col.add(Text.wrap(
                "Монеты придут на сервер в течение минуты. Обратно на сайт их не вернуть.",
                288, 11.5f, Theme.DIM), false).gap(10);

        col.add(cabinet, false);

        add(col, BorderLayout.CENTER);

        server.setToolTipText("Нажмите, чтобы выбрать другой сервер");
        server.addActionListener(e -> {
            if (servers.size() > 1) {
                // Clicking cycles through servers: with 3 servers, index 2 wraps to 0. With one
                // server or none, the click does nothing.
                serverIndex = (serverIndex + 1) % servers.size();
                server.setText(servers.get(serverIndex).name);
            }
        });
        send.addActionListener(e -> transfer());
        amount.addActionListener(e -> transfer());

        // Sizes the panel straight away at W wide and its preferred height.
        setSize(W, getPreferredSize().height);
    }

    @Override
    public Dimension getPreferredSize() {
        // Width is pinned to W whatever the children ask for; only the height comes from the
        // layout.
        return new Dimension(W, super.getPreferredSize().height);
    }

    /** Подставить голову и ник. */
    void setUser(String name, BufferedImage face) {
        head.name = name;
        head.face = face;
        head.repaint();
    }

    /** Подтянуть баланс и список серверов. */
    void refresh() {
        if (!wallet.available() || token.get() == null) {
            // Both -1 values make the tiles show dim dashes and disable the local coin check in
            // transfer().
            balance.set(-1, -1);
            setStatus("Баланс недоступен в этом режиме входа.", Theme.DIM);
            setFormEnabled(false);
            return;
        }
        setStatus("Загружаем баланс…", Theme.DIM);
        // The token is read once on the event thread so the background call uses the same value.
        String token = this.token.get();
        new SwingWorker<WalletClient.Wallet, Void>() {
            @Override protected WalletClient.Wallet doInBackground() throws Exception {
                return wallet.wallet(token);
            }

            @Override protected void done() {
                try {
                    WalletClient.Wallet w = get();
                    balance.set(w.coins, w.rubies);
                    // Remembers the selected server's id before the list is replaced; the loop
                    // then finds it in the new list, so a previous "b" in new [a, b] gives index
                    // 1. If it is not found, the index falls back to 0.
                    String prev = servers.isEmpty() ? null : servers.get(serverIndex).id;
                    servers = w.servers;
                    serverIndex = 0;
                    for (int i = 0; i < servers.size(); i++) {
                        if (servers.get(i).id.equals(prev)) { serverIndex = i; }
                    }
                    server.setText(servers.isEmpty() ? "Нет открытых серверов" : servers.get(serverIndex).name);
                    // An empty server list keeps the transfer form disabled.
                    setFormEnabled(!servers.isEmpty());
                    setStatus(" ", Theme.DIM);
                } catch (Exception e) {
                    // On failure the old balance and server list stay as they were.
                    setStatus(message(e), Theme.DANGER);
                }
            }
        }.execute();
    }

    /** Поставить фокус на поле суммы. */
    void focusAmount() {
        amount.requestFocusInWindow();
    }

    private void transfer() {
        if (busy || servers.isEmpty()) {
            return;
        }
        long coins;
        try {
            // Spaces are stripped so "1 234" parses as 1234. Text that cannot be parsed, or that
            // overflows a long, becomes 0 and is rejected just below.
            coins = Long.parseLong(amount.getText().trim().replace(" ", ""));
        } catch (NumberFormatException ex) {
            coins = 0;
        }
        if (coins <= 0) {
            setStatus("Введите целое число монет больше нуля.", Theme.DANGER);
            return;
        }
        // Checked only when the balance is known. With 500 coins loaded, entering 600 shows the
        // shortage message and sends nothing.
        if (balance.coins >= 0 && coins > balance.coins) {
            setStatus("Недостаточно монет: на сайте " + fmt(balance.coins) + ".", Theme.DANGER);
            return;
        }
        // Amount, target and token are fixed now, so the worker uses exactly what was validated.
        final long sum = coins;
        final WalletClient.Server target = servers.get(serverIndex);
        final String token = this.token.get();
        busy = true;
        setFormEnabled(false);
        setStatus("Переводим…", Theme.DIM);

        new SwingWorker<Long, Void>() {
            @Override protected Long doInBackground() throws Exception {
                // Returns the coin balance left after the transfer; it is applied in done().
                return wallet.transfer(token, target.id, sum);
            }

            @Override protected void done() {
                // done() runs on the event thread and unlocks the form before reading the result,
                // so the form comes back on failure too.
                busy = false;
                setFormEnabled(true);
                try {
                    long left = get();
                    // Only the coin count changes; the rubies value is kept as it was.
                    balance.set(left, balance.rubies);
                    amount.setText("");
                    setStatus("Готово: " + fmt(sum) + " " + coinsWord(sum)
                            + " → " + target.name + ".", Theme.ACCENT);
                } catch (Exception e) {
                    setStatus(message(e), Theme.DANGER);
                }
            }
        }.execute();
    }

    private void setFormEnabled(boolean on) {
        amount.setEnabled(on);
        send.setEnabled(on);
        // The server selector is enabled only when there is more than one server to switch
        // between.
        server.setEnabled(on && servers.size() > 1);
    }

    private void setStatus(String text, Color color) {
        status.setText(text);
        // DANGER is compared by reference and swapped for a lighter red in status text.
        status.setForeground(color == Theme.DANGER ? new Color(0xFF9C8A) : color);
    }

    private static String message(Exception e) {
        // SwingWorker.get wraps worker errors in ExecutionException, so the cause is unwrapped.
        // Only AuthException messages are shown as they are; anything else gets a generic network
        // message.
        Throwable t = e.getCause() != null ? e.getCause() : e;
        return t instanceof AuthClient.AuthException
                ? t.getMessage() : "Не удалось связаться с сайтом.";
    }

    /** «1 234 567» — неразрывные пробелы группы заменены на обычные. */
    static String fmt(long value) {
        return NumberFormat.getIntegerInstance(new Locale("ru")).format(value).replace('\u00a0', ' ');
    }

    /** 1 монета / 3 монеты / 12 монет. */
    private static String coinsWord(long n) {
        // Russian plural choice: 21 gives "монета", 104 gives "монеты", and 112 falls in the 11–14
        // band, giving "монет".
        long mod100 = n % 100;
        long mod10 = n % 10;
        if (mod100 >= 11 && mod100 <= 14) { return "монет"; }
        if (mod10 == 1) { return "монета"; }
        if (mod10 >= 2 && mod10 <= 4) { return "монеты"; }
        return "монет";
    }

    /** Голова + ник + подпись. */
    private static final class Head extends JComponent {
        String name;
        BufferedImage face;

        @Override public Dimension getPreferredSize() {
            return new Dimension(W - 32, 44);
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth(g);
            int s = 40;
            // пиксельная обводка головы
            g2.setColor(Theme.EDGE);
            // A 44 px dark square behind the 40 px face drawn at (2, 4) leaves a 2 px frame on
            // every side.
            g2.fillRect(0, 2, s + 4, s + 4);
            if (face != null) {
                // Nearest-neighbour scaling keeps the face's pixels sharp instead of blurred.
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                g2.drawImage(face, 2, 4, s, s, null);
            } else {
                g2.setColor(Theme.LINE);
                g2.fillRect(2, 4, s, s);
            }
            int tx = s + 16;
            g2.setFont(Theme.font(Font.BOLD, 15));
            FontMetrics fm = g2.getFontMetrics();
            g2.setColor(Theme.TEXT);
            // The name starts at x = 56 and is shortened to fit the remaining width; null shows as
            // empty.
            g2.drawString(Theme.ellipsize(name == null ? "" : name, fm, getWidth() - tx), tx, 20);
            g2.setFont(Theme.font(Font.PLAIN, 12));
            g2.setColor(Theme.MUTED);
            g2.drawString("Аккаунт DalvoNix", tx, 38);
            g2.dispose();
        }
    }

    /** Две пиксельные плитки: монеты и рубины. */
    private static final class Balance extends JComponent {
        /**
         * -1 means not loaded or unavailable; the tile then draws a dim dash.
         */
        long coins = -1;
        long rubies = -1;

        void set(long coins, long rubies) {
            this.coins = coins;
            this.rubies = rubies;
            repaint();
        }

        @Override public Dimension getPreferredSize() {
            return new Dimension(W - 32, 58);
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth(g);
            int gap = 8;
            // Two equal tiles with an 8 px gap: a width of 288 gives tiles 140 wide, the second
            // starting at x = 148.
            int w = (getWidth() - gap) / 2;
            int h = getHeight();
            tile(g2, 0, w, h, "Монеты", coins, Theme.GOLD);
            tile(g2, w + gap, w, h, "Рубины", rubies, Theme.DANGER);
            g2.dispose();
        }

        private void tile(Graphics2D g, int x, int w, int h, String label, long v, Color gem) {
            Theme.panel(g, x, 0, w, h, Theme.FIELD);
            // маленькая пиксельная эмблема
            int gx = x + 10;
            int gy = 9;
            g.setColor(Theme.EDGE);
            g.fillRect(gx, gy + 1, 12, 12);
            g.setColor(gem);
            g.fillRect(gx + 1, gy + 2, 10, 10);
            g.setColor(Theme.alpha(Color.WHITE, 90));
            g.fillRect(gx + 1, gy + 2, 4, 2);

            g.setFont(Theme.font(Font.BOLD, 11));
            g.setColor(Theme.MUTED);
            FontMetrics fm = g.getFontMetrics();
            // Centres the label text vertically within a 10 px band starting at y = 11, next to
            // the 12 px emblem.
            g.drawString(label.toUpperCase(),
                    x + 28, 11 + (10 - fm.getHeight()) / 2 + fm.getAscent());

            // The pixel font and crisp hints are set on a copy, so they do not carry over to the
            // next tile; the copy is disposed at the end.
            Graphics2D num = (Graphics2D) g.create();
            num.setFont(Theme.pixel(16));
            Theme.crisp(num);
            num.setColor(v < 0 ? Theme.DIM : Theme.TEXT);
            FontMetrics nfm = num.getFontMetrics();
            // Keeps 10 px of margin on each side of the number; long values are ellipsized.
            num.drawString(Theme.ellipsize(v < 0 ? "—" : fmt(v), nfm, w - 20),
                    x + 10, h - 10);
            num.dispose();
        }
    }
}
