package dalvonix.launcher.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.ui.kit.Glass;
import dalvonix.launcher.ui.kit.Text;
import dalvonix.launcher.ui.kit.Theme;
import dalvonix.launcher.ui.kit.UiButton;
import dalvonix.launcher.ui.kit.UiField;
import dalvonix.launcher.ui.kit.UiToggle;

/**
 * The account form and its branching states: a glass card on the left of the window with eyebrow /
 * title / intro, the credential fields with the remember toggle, a two-factor code block, an
 * unverified-email block and a ban block (the last three only when not offline), the submit button,
 * an error line and the register / recover links. The controller drives the states and error text;
 * this view stays dumb. Layout is plain nested Cols over the shared kit.
 */
final class LoginView extends JPanel {

    /** Local-launch mode: no password flow, only the player name. */
    final boolean offline;
    /** The account page on the site (base url + "/account"); "" when no site is configured. */
    final String accountUrl;

    final JTextField login;
    final JPasswordField pass;
    final UiToggle remember;
    final UiButton submit = new UiButton("Войти", UiButton.Kind.PRIMARY);
    final UiButton register = new UiButton("Регистрация", UiButton.Kind.LINK).fontSize(13);
    final UiButton recover = new UiButton("Забыли пароль?", UiButton.Kind.LINK).fontSize(13);

    /** The two-factor code field: visible only while a code step is pending. */
    final JTextField code;
    final UiToggle rememberDevice;
    /** Link inside the unverified-account block. */
    final UiButton resend = new UiButton("Отправить письмо ещё раз", UiButton.Kind.LINK).fontSize(13);
    /** Link inside the ban block. */
    final UiButton unban = new UiButton("Открыть личный кабинет", UiButton.Kind.LINK).fontSize(13);

    private final JLabel error = Text.of(" ", Font.PLAIN, 13, Theme.DANGER);
    private final Col codeBox = new Col();
    private final Col verifyBox = new Col();
    private final Col banBox = new Col();
    private final Glass card;
    private final JLabel eyebrow;
    private final String eyebrowText;
    private final JComponent intro;
    private JComponent links;

    LoginView(LauncherConfig cfg, boolean rememberVisible, boolean rememberChecked) {
        super(new GridBagLayout());
        setOpaque(false);

        offline = cfg.authMode == LauncherConfig.AuthMode.OFFLINE;
        // Trailing slashes are stripped so the account path gets exactly one slash. An empty site
        // url gives an empty accountUrl, which leaves out the resend and unban links.
        String siteBase = cfg.siteUrl.replaceAll("/+$", "");
        accountUrl = siteBase.isEmpty() ? "" : siteBase + "/account";

        login = UiField.text(offline ? "Например, BlockRunner" : "Ник или почта");
        pass = UiField.password("Пароль");
        remember = new UiToggle(offline ? "Запомнить ник" : "Запомнить меня", null, rememberChecked);
        code = UiField.text("123456 или a1b2c-3d4e5");
        rememberDevice = new UiToggle("Запомнить это устройство на 30 дней", null, false);

        // Width is fixed at 380 px. Minimum equals preferred, so GridBagLayout, which falls back
        // to minimum sizes when space runs short, never narrows the card.
        card = new Glass(new BorderLayout()) {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(380, super.getPreferredSize().height);
            }

            @Override
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
        };
        card.pad(28, 32, 22, 32);

        Col c = new Col();
        eyebrowText = offline ? "Локальная разработка" : "Вход в аккаунт";
        eyebrow = Text.eyebrow(eyebrowText);
        c.add(eyebrow, false).gap(10);
        c.add(Text.title("Добро пожаловать"), false).gap(8);
        // The intro sits in its own Col, so hiding it also removes its 8 px gap.
        Col introCol = new Col();
        introCol.add(Text.wrap(offline
                        ? "Вход без пароля, только для локального сервера. "
                        + "Игроки будут входить через аккаунт сайта."
                        : "Используйте аккаунт сайта " + cfg.projectName
                        + ". Пароль не сохраняется на компьютере.",
                300, 13.5f, Theme.MUTED), false).gap(8);
        intro = introCol;
        c.add(introCol, false).gap(14);

        c.add(Text.of(offline ? "Ник в игре" : "Ник или почта", Font.BOLD, 12.5f, Theme.MUTED), false).gap(6);
        c.add(login, true).gap(14);
        // Offline, the password, code, verify and ban blocks are never added to the card, and no
        // edit listener is installed. Online, every edit to the identifier calls reset(), which
        // also clears the code field even outside the code step.
        if (!offline) {
            c.add(Text.of("Пароль", Font.BOLD, 12.5f, Theme.MUTED), false).gap(6);
            c.add(pass, true).gap(14);

            // two-factor block — hidden until a code step is shown
            codeBox.add(Text.of("Код из приложения", Font.BOLD, 12.5f, Theme.MUTED), false).gap(6);
            codeBox.add(code, true).gap(6);
            codeBox.add(Text.wrap("6 цифр из приложения или резервный код", 300, 12.5f, Theme.MUTED), false)
                    .gap(10);
            codeBox.add(rememberDevice, false).gap(12);
            codeBox.setVisible(false);
            c.add(codeBox, false);
            // unverified-email block — hidden until shown by the controller
            verifyBox.add(Text.wrap("Откройте письмо от "
                            + cfg.projectName + " и перейдите по ссылке, затем войдите снова. "
                            + "Письма нет — запросите новое в личном кабинете.",
                    300, 12.5f, Theme.MUTED), false).gap(4);
            if (!accountUrl.isEmpty())
                verifyBox.add(Col.row(0, resend), true);
            verifyBox.gap(14);
            verifyBox.setVisible(false);
            c.add(verifyBox, false);
            // ban block — hidden until shown by the controller
            banBox.add(Text.wrap("Бан действует на всех серверах сети. Бан за нарушение правил "
                            + "можно снять за рубины в личном кабинете — туда можно войти и с баном.",
                    300, 12.5f, Theme.MUTED), false).gap(4);
            if (!accountUrl.isEmpty())
                banBox.add(Col.row(0, unban), true);
            banBox.gap(14);
            banBox.setVisible(false);
            c.add(banBox, false);

            // any edit to the identifier drops back to the credentials step
            login.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    reset();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    reset();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    reset();
                }
            });
        }

        if (rememberVisible) c.add(remember, false).gap(18);
        else c.gap(6);

        // This is set before add(), because add pins the maximum height to this 48 px preferred
        // height. fillWidth lets the width grow past 300.
        submit.setPreferredSize(new Dimension(300, 48));
        c.add(submit, true).gap(8);
        // The error label holds a single space when empty, so its line height stays reserved and
        // the card does not jump.
        c.add(error, true).gap(6);

        // register / recovery links, each only when its url is configured
        if (!offline && (!cfg.registerUrl.isEmpty() || !cfg.recoverUrl.isEmpty())) {
            // The row appears when at least one url is set. Each link is then hidden on its own
            // when its url is empty.
            links = Col.row(18, register, recover);
            register.setVisible(!cfg.registerUrl.isEmpty());
            recover.setVisible(!cfg.recoverUrl.isEmpty());
            c.add(links, true);
        }

        card.add(c, BorderLayout.CENTER);
        // fixed-width card anchored to the left, vertically centered
        GridBagConstraints gb = new GridBagConstraints();
        // Weights of 1 give the single cell all the space, so the WEST anchor places the card 48
        // px from the left, vertically centered.
        gb.anchor = GridBagConstraints.WEST;
        gb.weightx = 1;
        gb.weighty = 1;
        gb.insets = new Insets(0, 48, 8, 0);
        add(card, gb);
    }

    void setBusy(boolean busy) {
        login.setEnabled(!busy);
        pass.setEnabled(!busy);
        remember.setEnabled(!busy);
        code.setEnabled(!busy);
        rememberDevice.setEnabled(!busy);
        submit.setEnabled(!busy);
        // Busy and idle labels follow the current step, matching the text that showCodeStep sets.
        submit.setText(busy ? (codeStep() ? "Проверка…" : "Вход…") : (codeStep() ? "Подтвердить" : "Войти"));
    }

    boolean codeStep() {
        return codeBox.isVisible();
    }

    /** Enter/leave the 2FA code step; the code is cleared and remember-device resets on a change. */
    void showCodeStep(boolean on) {
        // The code is cleared on every call, even when the step does not change. Remember-device
        // resets only on an actual change. Entering the step hides the verify block but leaves the
        // ban block as it is.
        code.setText("");
        if (codeBox.isVisible() == on) return;
        rememberDevice.setOn(false);
        codeBox.setVisible(on);
        if (on) verifyBox.setVisible(false);
        submit.setText(on ? "Подтвердить" : "Войти");
        relayout();
    }

    /** Show/hide the unverified-account block. */
    void showVerify(boolean on) {
        if (verifyBox.isVisible() == on) return;
        verifyBox.setVisible(on);
        relayout();
    }

    /** Show/hide the ban block; entering it hides the unverified-account block. */
    void showBanned(boolean on) {
        if (banBox.isVisible() == on) return;
        banBox.setVisible(on);
        if (on) verifyBox.setVisible(false);
        relayout();
    }

    /** Back to the credentials step — used when the identifier is edited. */
    void reset() {
        // Each call returns early when its block already has the requested state, so reset on an
        // unchanged form only clears the code.
        showCodeStep(false);
        showVerify(false);
        showBanned(false);
    }

    /** The entered code with whitespace stripped; null = blank, "" = malformed. */
    String codeValue() {
        // E.g. " 123 456" gives "123456", "a1b2c3d4e5" and "a1b2c-3d4e5" pass, and "12345" gives
        // "".
        String v = code.getText().replaceAll("\\s+", "");
        if (v.isEmpty()) return null;
        // matches() requires the whole stripped string to match one alternative of CODE.
        return CODE.matcher(v).matches() ? v : "";
    }

    /** Accepts a 6-digit code or a 5-5 hex backup code (dash optional). */
    private static final Pattern CODE =
            Pattern.compile("\\d{6}|[0-9a-fA-F]{5}-?[0-9a-fA-F]{5}");

    /** Updates the intro, links and eyebrow for the current state and re-lays out the card. */
    private void relayout() {
        // The intro shows only when no block is open. The links hide only during the code step.
        intro.setVisible(!codeBox.isVisible() && !verifyBox.isVisible() && !banBox.isVisible());
        if (links != null) links.setVisible(!codeBox.isVisible());
        eyebrow.setText((codeBox.isVisible()
                ? "Двухфакторная защита" : eyebrowText).toUpperCase());
        // The card's preferred height changes with the blocks, so both the card and this panel are
        // revalidated.
        card.revalidate();
        revalidate();
        repaint();
    }

    void setError(String msg) {
        error.setText(msg == null || msg.isEmpty() ? " " : msg);
    }

    void focusFirst() {
        // Deferred so focus is requested after pending visibility and layout changes. Offline
        // always focuses the name field, since no password field is shown.
        SwingUtilities.invokeLater(() -> {
            if (codeStep()) code.requestFocusInWindow();
            else if (login.getText().isEmpty() || offline) login.requestFocusInWindow();
            else pass.requestFocusInWindow();
        });
    }
}
