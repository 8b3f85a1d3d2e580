/*
 * Builds the launcher's undecorated main window and drives the whole flow from sign-in through
 * server choice and settings to game launch and return. The login, home and settings screens are
 * cards in one CardLayout, and show() forces the login card while no session exists. The fields
 * session, selected, busy and game are the state every handler checks: busy and a running game
 * lock playing, server switching and logout, and they also hold back self-update. Network, install
 * and launch work runs in SwingWorkers whose done() callbacks update Swing on the event thread,
 * while server status is polled on a daemon scheduled thread that hands results back through
 * invokeLater. The constructor wires everything, shows the login card, then tries to restore a
 * saved session and starts the self-update check.
 */
package dalvonix.launcher.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.Main;
import dalvonix.launcher.Settings;
import dalvonix.launcher.auth.AuthClient;
import dalvonix.launcher.auth.DeviceKeys;
import dalvonix.launcher.auth.Session;
import dalvonix.launcher.auth.SkinFace;
import dalvonix.launcher.auth.WalletClient;
import dalvonix.launcher.game.GameLauncher;
import dalvonix.launcher.install.AssetsInstaller;
import dalvonix.launcher.install.JavaInstaller;
import dalvonix.launcher.servers.Catalog;
import dalvonix.launcher.servers.Layout;
import dalvonix.launcher.servers.ServerEntry;
import dalvonix.launcher.status.NewsClient;
import dalvonix.launcher.status.ServerPinger;
import dalvonix.launcher.ui.kit.Brand;
import dalvonix.launcher.ui.kit.Theme;
import dalvonix.launcher.update.Manifest;
import dalvonix.launcher.update.SelfUpdate;
import dalvonix.launcher.update.Updater;
import dalvonix.launcher.util.Log;

/**
 * Главное окно лаунчера.
 */
public final class LauncherFrame extends JFrame {

    /**
     * Card names double as tab ids given to the title bar, so a tab click passes the same string
     * straight to show().
     */
    private static final String LOGIN = "login";
    private static final String HOME = "home";
    private static final String SETTINGS = "settings";

    private final LauncherConfig cfg;
    private final Settings settings;
    private final Catalog catalog;
    private final Layout layout;
    private final Path sessionFile;
    private final AuthClient auth;
    private final DeviceKeys deviceKeys;

    /**
     * Content pane of the window; show() changes its bottom reserve and the animations setting
     * turns its animation on and off.
     */
    private final Backdrop root;
    private final TitleBar title;
    private final CardLayout cards = new CardLayout();
    private final JPanel views = new JPanel(cards);
    private final Notice notice = new Notice();
    private final LoginView loginView;
    private final HomeView homeView;
    private final SettingsView settingsView;
    private final PlayBar playBar = new PlayBar();
    private final ProfilePanel profile;
    /** перехватывает клики под всплывашкой; клик по нему её закрывает */
    private final JComponent profileScrim = new JComponent() {};

    /**
     * Server currently chosen in the catalog, taken from the saved id at startup; the constructor
     * reads selected.id at once, so startup fails if the lookup gives no entry. After that only
     * select() changes it, and only when nothing is running.
     */
    private ServerEntry selected;
    /**
     * Null means signed out: showLogin() clears it and enter() sets it, and the wallet token
     * supplier and toggleProfile() read it.
     */
    private Session session;
    /**
     * True while a launch is being prepared or the launcher is updating itself; it disables play,
     * server switching and logout, and makes quit() ask before exiting.
     */
    private volatile boolean busy;
    /**
     * Game process, non-null from gameStarted() until gameExited(); while set, the play button
     * keeps its in-game label and self-update is skipped.
     */
    private volatile Process game;
    /**
     * Executor for status pings; startPolling() replaces it and stopPolling() shuts it down and
     * sets it to null.
     */
    private ScheduledExecutorService poller;

    /**
     * Builds settings, catalog and auth helpers from the config first, because the views and title
     * created next read them, and ends with session restore and the self-update check.
     */
    public LauncherFrame(final LauncherConfig cfg) {
        super(cfg.projectName);
        this.root = new Backdrop(new BorderLayout());
        this.cfg = cfg;
        this.settings = Settings.load(cfg.dataDir());
        this.layout = new Layout(cfg);
        this.catalog = Catalog.load(cfg, cfg.dataDir());
        // Picks the server whose id was saved last time; the log line below reads this entry right
        // away.
        this.selected = catalog.find(settings.selectedServer);
        Log.info("Серверы: " + catalog.servers.size()
                + " (" + catalog.source + "), выбран " + selected.id);
        this.sessionFile = cfg.dataDir().resolve("session.json");
        this.auth = new AuthClient(cfg.authUrl, cfg.refreshUrl);
        this.deviceKeys = new DeviceKeys(cfg.dataDir().resolve("devices.json"));

        // The login view is told whether offline mode is on or a saved session can be refreshed.
        boolean canUseAuth = cfg.authMode == LauncherConfig.AuthMode.OFFLINE
                || auth.canRefresh();

        // Swing only accepts setUndecorated before the frame becomes displayable, so it comes
        // before the window is sized and shown.
        setUndecorated(true);
        setBackground(Theme.BG);
        setIconImages(Brand.appIcons());
        // Closing is routed through quit() instead of exiting directly, so an update in progress
        // can be confirmed and settings get saved.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                quit();
            }
        });

        // The subtitle under the project name appears only when the catalog holds more than one
        // server.
        title = new TitleBar(this, cfg.projectName,
                catalog.servers.size() > 1 ? "сеть серверов" : "");
        title.addTab(HOME, "Главная");
        title.addTab(SETTINGS, "Настройки");
        title.onTab(this::show);
        title.onLogout(this::logout);
        title.onUser(this::toggleProfile);

        // The wallet panel gets a token supplier that returns the access token only for an online
        // session, and null when signed out or offline.
        profile = new ProfilePanel(new WalletClient(cfg.walletUrl),
                () -> session != null && !session.offline ? session.accessToken : null);
        profile.cabinet.addActionListener(e -> {
            hideProfile();
            // With no site URL configured this passes an empty string, which openUrl() ignores, so
            // the button does nothing.
            openUrl(cfg.siteUrl.isEmpty() ? "" : cfg.siteUrl + "/account");
        });
        // по любому месту вне всплывашки — закрыть (scrim стоит под ней)
        profileScrim.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                hideProfile();
            }
        });
        profileScrim.setVisible(false);
        profile.setVisible(false);
        // The scrim and the panel share the popup layer; adding the panel at position 0 puts it in
        // front of the scrim, so clicks on the panel reach it and clicks elsewhere land on the
        // scrim.
        getLayeredPane().add(profileScrim, JLayeredPane.POPUP_LAYER);
        getLayeredPane().add(profile, JLayeredPane.POPUP_LAYER, 0);
        // Escape anywhere in the focused window closes the wallet popup; hideProfile() does
        // nothing if it is already hidden.
        getRootPane().registerKeyboardAction(e -> hideProfile(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        root.add(title, BorderLayout.NORTH);

        loginView = new LoginView(cfg, canUseAuth, settings.rememberMe);
        homeView = new HomeView(catalog.servers, selected, playBar);
        settingsView = new SettingsView(cfg, settings, layout.root());

        homeView.onOpenUrl(this::openUrl);

        views.setOpaque(false);
        views.add(loginView, LOGIN);
        views.add(homeView, HOME);
        views.add(settingsView, SETTINGS);

        JPanel center = new JPanel(new BorderLayout());
        center.setOpaque(false);
        JPanel stack = new JPanel(new BorderLayout());
        stack.setOpaque(false);
        // The notice strip sits above the cards with side padding, so messages line up with the
        // content below.
        stack.setBorder(new EmptyBorder(16, 48, 0, 48));
        stack.add(notice, BorderLayout.CENTER);
        center.add(stack, BorderLayout.NORTH);
        center.add(views, BorderLayout.CENTER);
        root.add(center, BorderLayout.CENTER);

        setContentPane(root);
        // Fixed window size, centred on screen by the null argument on the next line.
        setSize(1060, 680);
        setLocationRelativeTo(null);
        applyShape();
        root.setAnimated(settings.animations);

        // Listeners are attached before the login field is prefilled and before restoreSession(),
        // which may submit the view at once.
        wire();
        loginView.login.setText(settings.lastLogin);
        // Puts the UI into the signed-out state first, so a failed or skipped restore leaves the
        // login card showing.
        showLogin(null);
        restoreSession();
        // The update check runs last; its result is applied only if nothing is busy by the time it
        // arrives.
        selfUpdate();
    }

    /** Окно без скруглений: форма сбрасывается на обычный прямоугольник. */
    private void applyShape() {
        // setShape throws when shaping is unsupported or the window is decorated, so any failure
        // is swallowed and the window keeps its default shape.
        try {
            setShape(null);
        } catch (Throwable ignored) {
        }
    }

    // ---- подключение команд -------------------------------------------------------------------

    private void wire() {
        // Enter in the password or code field and the submit button all lead to doLogin(), which
        // then decides which step applies.
        loginView.submit.addActionListener(e -> doLogin());
        // In offline mode there is no password, so Enter in the login field submits at once;
        // online it moves focus to the password.
        loginView.login.addActionListener(e -> {
            if (loginView.offline) doLogin();
            else loginView.pass.requestFocusInWindow();
        });
        loginView.pass.addActionListener(e -> doLogin());
        loginView.register.addActionListener(e -> openUrl(cfg.registerUrl));
        loginView.recover.addActionListener(e -> openUrl(cfg.recoverUrl));
        // Both the resend and unban links open the account URL held by the login view.
        loginView.resend.addActionListener(e -> openUrl(loginView.accountUrl));
        loginView.unban.addActionListener(e -> openUrl(loginView.accountUrl));
        loginView.code.addActionListener(e -> doLogin());

        playBar.play.addActionListener(e -> play());

        homeView.onSelect(this::select);

        // Folder and log actions always refer to the currently selected server's game directory.
        settingsView.openFolder.addActionListener(e -> openPath(gameDir()));
        settingsView.openLog.addActionListener(e -> {
            // The log path comes from a GameLauncher for the selected server; when no such file
            // exists yet, an info notice is shown instead of opening a folder.
            Path log = new GameLauncher(cfg, gameDir()).logFile();
            if (Files.isRegularFile(log)) openPath(log);
            else notice.show(Notice.Kind.INFO,
                    "Журнала ещё нет: игра не запускалась из лаунчера.", null, null);
        });
        settingsView.recheck.addActionListener(e -> {
            try {
                // Only the selected server's cache is reset; the notice tells the user that every
                // file will be re-checked on the next launch.
                Updater.resetCache(layout.cacheDir(selected));
                notice.show(Notice.Kind.INFO,
                        "Готово. При следующем запуске все файлы будут проверены заново.",
                        null, null);
            } catch (Exception ex) {
                notice.show(Notice.Kind.ERROR,
                        "Не удалось сбросить кэш: " + ex.getMessage(), null, null);
            }
        });
        // The toggle is saved immediately and applied to the backdrop without a restart.
        settingsView.animations.onChange(on -> {
            settings.animations = on;
            settings.save();
            root.setAnimated(on);
        });
    }

    // ---- самообновление -----------------------------------------------------------------------

    /** Фоновая проверка версии лаунчера — тихая, сбой её не тревожит. */
    private void selfUpdate() {
        // The check runs off the event thread; done() looks at busy and game when the answer
        // arrives, not when the check started, and any failure is ignored so play is never
        // blocked.
        new SwingWorker<SelfUpdate.Release, Void>() {
            @Override
            protected SelfUpdate.Release doInBackground() {
                return SelfUpdate.check(cfg);
            }

            @Override
            protected void done() {
                try {
                    SelfUpdate.Release release = get();
                    // обновляемся только на простое: нет загрузки и игра не запущена
                    if (release != null && !busy && game == null) {
                        installUpdate(release);
                    }
                } catch (Exception ignored) {
                    // нет сети или сбой проверки не мешают играть
                }
            }
        }.execute();
    }

    /**
     * Locks the UI with setBusy(true) for the whole download and shows the target version in the
     * notice and the play bar.
     */
    private void installUpdate(final SelfUpdate.Release release) {
        Log.info("Самообновление: " + LauncherConfig.LAUNCHER_VERSION + " → " + release.version);
        setBusy(true);
        notice.show(Notice.Kind.WARN,
                "Вышла новая версия лаунчера " + release.version + ". "
                        + "Обновляемся, лаунчер перезапустится сам.", null, null);
        playBar.busy("Обновление лаунчера до " + release.version);

        new SwingWorker<Path, Long>() {
            @Override
            protected Path doInBackground() throws Exception {
                // Each progress callback publishes the bytes done so far; Swing may group several
                // of these into one process() call.
                return SelfUpdate.download(cfg, release, done -> publish(done));
            }

            @Override
            protected void process(List<Long> chunks) {
                // Only the newest count in a batch is drawn, and only when the release size is
                // known; a size of 0 leaves the bar as set by busy().
                if (release.size > 0) {
                    playBar.download(chunks.get(chunks.size() - 1), release.size);
                }
            }

            @Override
            protected void done() {
                // On success the settings are saved and the launcher's lock is released before
                // restart, then this process exits so the new jar runs alone.
                try {
                    Path jar = get();
                    settings.save();
                    Main.releaseLock();
                    SelfUpdate.restart(jar);
                    System.exit(0);
                } catch (Exception e) {
                    // get() wraps worker failures in an ExecutionException, so the inner cause
                    // supplies the real message; the same unwrapping is used by the other workers.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    Log.error("Самообновление не удалось", cause);
                    // On failure the lock is lifted and the play button restored; the notice
                    // offers a site button only when a site URL is configured.
                    setBusy(false);
                    updatePlayButton();
                    notice.show(Notice.Kind.ERROR,
                            "Не удалось обновить лаунчер: " + cause.getMessage()
                                    + ". Скачайте новую версию на сайте.",
                            cfg.siteUrl.isEmpty() ? null : "Открыть сайт",
                            () -> openUrl(cfg.siteUrl));
                }
            }
        }.execute();
    }

    // ---- кошелёк ------------------------------------------------------------------------------

    /** Открывает/закрывает всплывашку кошелька под кнопкой профиля. */
    private void toggleProfile() {
        // A second click on the user button closes the popup; with no session it never opens.
        if (profile.isVisible()) {
            hideProfile();
            return;
        }
        if (session == null) return;

        // The anchor point is moved from title-bar coordinates into layered-pane coordinates
        // before placing the popup.
        Point anchor = SwingUtilities.convertPoint(title, title.userAnchor(), getLayeredPane());
        Dimension size = profile.getPreferredSize();
        // Right-aligns the popup to the anchor while keeping an 8 px margin on both sides; with
        // anchor x 1000, width 300 and pane width 1060, min(700, 752) gives 700, and an anchor at
        // 200 gives -100, which is raised to 8.
        int x = Math.max(8, Math.min(anchor.x - size.width, getLayeredPane().getWidth() - size.width - 8));
        profile.setBounds(x, anchor.y + 6, size.width, size.height);
        // The scrim covers the whole layered pane, so any click outside the popup closes it.
        profileScrim.setBounds(0, 0, getLayeredPane().getWidth(), getLayeredPane().getHeight());

        profile.setUser(session.username, title.avatar());
        profileScrim.setVisible(true);
        profile.setVisible(true);
        title.setUserOpen(true);
        // The wallet data is reloaded each time the popup opens, then focus goes to the amount
        // field.
        profile.refresh();
        profile.focusAmount();
        getLayeredPane().repaint();
    }

    private void hideProfile() {
        if (!profile.isVisible()) return;
        profile.setVisible(false);
        profileScrim.setVisible(false);
        title.setUserOpen(false);
        getLayeredPane().repaint();
    }

    // ---- состояния ----------------------------------------------------------------------------

    private void show(String view) {
        // Without a session every request falls back to the login card, so tab clicks cannot reach
        // home or settings.
        if (session == null && !LOGIN.equals(view)) view = LOGIN;
        cards.show(views, view);
        title.select(view);
        // внизу зарезервирована полоса под нижнюю панель запуска — чтобы
        // последняя карточка не прилипала к ней; у логина панели нет,
        // и карточка должна остаться ровно по центру
        root.setBottomReserve(LOGIN.equals(view) ? 0 : 130);
    }

    /**
     * Shared by startup, logout and failed restore: clears the session and user display, empties
     * the password and stops status polling.
     */
    private void showLogin(String message) {
        hideProfile();
        session = null;
        title.setUser(null);
        loginView.setBusy(false);
        loginView.reset();
        loginView.setError(message);
        loginView.pass.setText("");
        show(LOGIN);
        loginView.focusFirst();
        stopPolling();
    }

    private void enter(Session s) {
        session = s;
        // The saved login is replaced by the session's user name only in offline mode; online,
        // doLogin() has already stored the text the user typed.
        settings.lastLogin = loginView.offline ? s.username : settings.lastLogin;
        settings.save();
        title.setUser(s.username);
        loadAvatar(s);
        loginView.reset();
        loginView.setBusy(false);
        loginView.setError(null);
        loginView.pass.setText("");
        updatePlayButton();

        // For an offline session the idle text set by updatePlayButton() is replaced with a note
        // about the local development mode.
        if (s.offline && selected.playable()) {
            playBar.idle("Готово к игре",
                    "Режим локальной разработки: вход без сайта");
        }

        show(HOME);
        // Polling and news start only after sign-in, and polling stops again in showLogin().
        startPolling();
        loadNews();
        Log.info("Вход: " + s.username + (s.offline ? " (offline)" : ""));
    }

    /** Аватар-голова из скина: сразу плейсхолдер по нику, потом настоящий с сервера. */
    private void loadAvatar(final Session s) {
        // A placeholder face made from the user name shows at once; offline sessions never fetch a
        // real skin.
        title.setAvatar(SkinFace.generated(s.username));
        if (s.offline) {
            return;
        }
        new SwingWorker<BufferedImage, Void>() {
            @Override
            protected BufferedImage doInBackground() {
                return SkinFace.fetch(cfg.yggdrasilUrl, s.uuid);
            }

            @Override
            protected void done() {
                try {
                    BufferedImage face = get();
                    // игрок мог уже сменить аккаунт — чужое фото не показываем
                    if (face != null && LauncherFrame.this.session == s) {
                        title.setAvatar(face);
                    }
                } catch (Exception ignored) {
                }
            }
        }.execute();
    }

    /** Попытка восстановить сессию при старте ("запомнить меня"). */
    private void restoreSession() {
        // Nothing is restored unless the user chose to be remembered.
        if (!settings.rememberMe) {
            return;
        }
        // Offline mode has no stored token: it signs in again under the last login name, and an
        // AuthException just leaves the login card showing.
        if (loginView.offline) {
            if (!settings.lastLogin.isEmpty()) {
                try {
                    enter(AuthClient.offline(settings.lastLogin));
                } catch (AuthClient.AuthException ignored) {
                }
            }
            return;
        }
        final Session saved = Session.load(sessionFile);
        // An online restore needs both a saved session file and a refresh endpoint.
        if (saved == null || !auth.canRefresh()) {
            return;
        }

        loginView.setBusy(true);
        loginView.setError(null);
        new SwingWorker<Session, Void>() {
            @Override
            protected Session doInBackground() throws Exception {
                // Exchanges the saved access token for a fresh session, sending the launcher
                // version along.
                return auth.refresh(saved.accessToken, LauncherConfig.LAUNCHER_VERSION);
            }

            @Override
            protected void done() {
                try {
                    Session s = get();
                    s.save(sessionFile);
                    enter(s);
                } catch (Exception e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    boolean network = cause instanceof AuthClient.AuthException
                            && ((AuthClient.AuthException) cause).transientError;
                    // A temporary network error keeps the session file so the next start can try
                    // again; any other failure deletes it.
                    if (!network) {
                        Session.forget(sessionFile);
                    }
                    // бан показываем прямо на экране входа
                    boolean banned = cause instanceof AuthClient.AuthException
                            && ((AuthClient.AuthException) cause).is(AuthClient.BANNED);
                    // Network and ban errors show the server's own message; every other failure
                    // shows the generic expired-session text.
                    showLogin(network || banned
                            ? cause.getMessage()
                            : "Сессия истекла, войдите снова");
                    if (banned) loginView.showBanned(true);
                }
            }
        }.execute();
    }

    private void doLogin() {
        // Enter in the fields also calls this, so a disabled submit button stops a second request
        // from starting.
        if (!loginView.submit.isEnabled()) {
            return;
        }
        String login = loginView.login.getText().trim();
        // The password is read as a char array and zeroed in the worker's finally block once the
        // request has been made.
        final char[] pass = loginView.pass.getPassword();
        final boolean remember = loginView.remember.isOn();
        // Offline mode needs only a name; online needs both name and password before anything is
        // sent.
        if (login.isEmpty() || (!loginView.offline && pass.length == 0)) {
            loginView.setError(loginView.offline ? "Введите ник"
                    : "Введите ник или почту и пароль");
            return;
        }

        // второй шаг: если открыт ввод кода — код обязателен
        final String code;
        // While the code field is open a code is required; codeValue() returning null and
        // returning empty get different hints.
        if (loginView.codeStep()) {
            code = loginView.codeValue();
            if (code == null || code.isEmpty()) {
                loginView.setError(code == null ? "Введите код из приложения"
                        : "Код: 6 цифр или резервный a1b2c-3d4e5");
                loginView.code.requestFocusInWindow();
                return;
            }
        } else {
            code = null;
        }
        // сохранённый токен доверенного устройства — только когда кода нет
        final String device = code == null && !loginView.offline ? deviceKeys.get(login) : null;
        // запомнить устройство можно только вместе с кодом
        final boolean rememberDevice = code != null && loginView.rememberDevice.isOn();

        // The remember choice and login name are saved before the request, so they persist even
        // when sign-in fails.
        settings.rememberMe = remember;
        settings.lastLogin = login;
        settings.save();

        loginView.setBusy(true);
        loginView.setError(null);
        loginView.showVerify(false);
        loginView.showBanned(false);

        new SwingWorker<Session, Void>() {
            @Override
            protected Session doInBackground() throws Exception {
                try {
                    if (loginView.offline) {
                        return AuthClient.offline(login);
                    }
                    return auth.login(login, new String(pass), code, device,
                            rememberDevice, LauncherConfig.LAUNCHER_VERSION);
                } finally {
                    Arrays.fill(pass, '\0');
                }
            }

            @Override
            protected void done() {
                try {
                    Session s = get();
                    // Offline sessions are never written; an online one is stored only with
                    // remember on and refresh available, otherwise an older file is deleted.
                    if (!s.offline) {
                        // оффлайн-сессию не храним
                        if (remember && auth.canRefresh()) {
                            s.save(sessionFile);
                        } else {
                            Session.forget(sessionFile);
                        }
                        // A device token returned by the server is filed under both the typed
                        // login and the session's user name.
                        if (s.deviceToken != null) {
                            deviceKeys.put(login, s.username, s.deviceToken);
                        }
                    }
                    enter(s);
                } catch (Exception e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    AuthClient.AuthException auth = cause instanceof AuthClient.AuthException
                            ? (AuthClient.AuthException) cause : null;
                    loginView.setBusy(false);
                    // The server wants a second factor: a device token that was sent is forgotten,
                    // since it was not accepted, and the code field opens, with an error shown
                    // only if a code had already been entered.
                    if (auth != null && auth.is(AuthClient.NEED_2FA)) {
                        // сохранённый токен устройства не принят — забываем его
                        if (device != null) {
                            deviceKeys.forget(device);
                        }
                        // открываем ввод кода; ошибку показываем, только если код уже вводился
                        boolean reauth = loginView.codeStep();
                        loginView.showCodeStep(true);
                        loginView.setError(reauth ? cause.getMessage() : null);
                        loginView.setBusy(false);
                        loginView.code.requestFocusInWindow();
                        return;
                    }
                    // бан — отдельный вид окна входа вместо голой строки
                    if (auth != null && auth.is(AuthClient.BANNED)) {
                        loginView.showCodeStep(false);
                        loginView.showBanned(true);
                        loginView.setError(cause.getMessage());
                        loginView.pass.setText("");
                        return;
                    }
                    // непроверенная почта — отдельное состояние окна входа
                    if (auth != null && auth.is(AuthClient.NEED_VERIFY)) {
                        loginView.showCodeStep(false);
                        loginView.showVerify(true);
                        loginView.setError("Почта не подтверждена");
                    } else {
                        loginView.setError(cause.getMessage());
                    }
                    // Clears whichever secret field is active, the code or the password, and
                    // focuses it for another try.
                    if (loginView.codeStep()) {
                        loginView.code.setText("");
                        loginView.code.requestFocusInWindow();
                    } else {
                        loginView.pass.setText("");
                        loginView.pass.requestFocusInWindow();
                    }
                }
            }
        }.execute();
    }

    private void logout() {
        // Ignored while busy; the session file is deleted either way.
        if (busy) return;
        Session.forget(sessionFile);
        // In offline mode remember-me is also turned off, or the next start would sign the same
        // name in again.
        if (loginView.offline) {
            settings.rememberMe = false;
            settings.save();
        }
        showLogin(null);
    }

    // ---- сервера ------------------------------------------------------------------------------

    private Path gameDir() {
        return layout.gameDir(selected);
    }

    private void select(ServerEntry entry) {
        // Switching is ignored during a launch or update, while the game runs, or when the same
        // entry is clicked again.
        if (busy || game != null || entry == selected) {
            return;
        }
        selected = entry;
        settings.selectedServer = entry.id;
        settings.save();
        homeView.select(entry);
        updatePlayButton();
    }

    private void updatePlayButton() {
        // While the game runs the button keeps its in-game label, so this does nothing.
        if (game != null) {
            return;
        }
        boolean playable = selected.playable();
        playBar.play.setText(playable ? "ИГРАТЬ" : "СКОРО");
        playBar.play.setEnabled(playable && !busy);
        // The subtitle starts with the server version only when one is set; an empty version drops
        // the prefix and separator.
        if (playable) {
            playBar.idle("Готово к игре",
                    (selected.version.isEmpty() ? "" : selected.version + " · ")
                            + "клиент проверится перед запуском");
        } else {
            playBar.idle("Сервер готовится к открытию",
                    "Клиент появится в лаунчере перед стартом");
        }
    }

    // ---- живой статус серверов ----------------------------------------------------------------

    private void startPolling() {
        // Any previous executor is shut down first, so only one ping loop exists at a time.
        stopPolling();
        poller = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "server-ping");
            // A daemon thread does not keep the JVM alive after the window's own exit paths.
            t.setDaemon(true);
            return t;
        });
        final List<ServerEntry> servers = catalog.servers;
        // Each round pings the selected server first, then the rest; the next round starts 20 s
        // after the previous one ends, and the first runs at once.
        poller.scheduleWithFixedDelay(() -> {
            ServerEntry current = selected;
            pingOne(current);
            for (ServerEntry entry : servers) {
                // The interrupt check lets shutdownNow() end a round between pings instead of
                // finishing the list.
                if (entry != current && !Thread.currentThread().isInterrupted()) {
                    pingOne(entry);
                }
            }
        }, 0, 20, TimeUnit.SECONDS);
    }

    private void pingOne(ServerEntry entry) {
        // Servers with no host or marked SOON are never pinged.
        if (entry.host.isEmpty() || entry.state == ServerEntry.State.SOON) {
            return;
        }
        ServerPinger.Status status = ServerPinger.ping(entry.host, entry.port, 4000);
        // The ping runs on the polling thread, and the result is handed to the event thread before
        // touching the home view.
        SwingUtilities.invokeLater(() -> homeView.setStatus(entry, status));
    }

    private void stopPolling() {
        if (poller != null) {
            // shutdownNow() interrupts a ping round in progress; the field is cleared whether or
            // not an executor existed.
            poller.shutdownNow();
        }
        poller = null;
    }

    // ---- новости сайта ------------------------------------------------------------------------

    private void loadNews() {
        // No news URL means no request, and the home view is left as it is.
        if (cfg.newsUrl.isEmpty()) {
            return;
        }
        new SwingWorker<List<NewsClient.Item>, Void>() {
            @Override
            protected List<NewsClient.Item> doInBackground() throws Exception {
                // Asks NewsClient for 3 items; any failure passes null to the home view instead.
                return NewsClient.fetch(cfg.newsUrl, 3);
            }

            @Override
            protected void done() {
                try {
                    homeView.setNews(get());
                } catch (Exception e) {
                    homeView.setNews(null);
                }
            }
        }.execute();
    }

    // ---- игра ---------------------------------------------------------------------------------

    private void setBusy(boolean busy) {
        // Recomputes the controls from busy and game together; play also needs a playable server,
        // and logout is disabled while either is set.
        this.busy = busy;
        playBar.play.setEnabled(!busy && game == null && selected.playable());
        homeView.setLocked(busy || game != null);
        title.setLogoutEnabled(!busy && game == null);
    }

    private void play() {
        // Guards against double clicks, a running game and a missing session.
        if (busy || game != null || session == null) {
            return;
        }
        if (!selected.playable()) {
            notice.show(Notice.Kind.INFO,
                    selected.name + " ещё не открыт. Клиент появится в лаунчере перед стартом.",
                    null, null);
            return;
        }
        setBusy(true);
        playBar.play.setText("ПОДОЖДИТЕ");

        // Session, server and directory are captured now, so switching fields later cannot change
        // the launch under way.
        final Session s = session;
        final ServerEntry server = selected;
        final Path gameDir = layout.gameDir(server);

        // Progress is published as tagged arrays: the first element names the kind and the rest
        // are its values, which process() unpacks.
        new SwingWorker<Process, Object[]>() {
            // Set on the worker thread and read later in done() to compare launcher versions.
            Manifest manifest;

            @Override
            protected Process doInBackground() throws Exception {
                JavaInstaller.Progress jp = new JavaInstaller.Progress() {
                    @Override
                    public void status(String text) {
                        publish(new Object[]{"detail", text});
                    }

                    @Override
                    public void download(long done, long total) {
                        publish(new Object[]{"dl", done, total});
                    }
                };

                // With no local launch file the manifest is fetched and checked against the
                // config's signing key, files are synced, and assets are installed if listed;
                // otherwise the manifest is built from the local file.
                if (server.localLaunchJson.isEmpty()) {
                    say("Получение списка файлов");
                    manifest = Updater.fetchManifest(server.manifestUrl, cfg.signKey());
                    // The launch stops with an error when this launcher is older than the minimum
                    // version the manifest requires.
                    if (GameLauncher.versionLess(LauncherConfig.LAUNCHER_VERSION,
                            manifest.minLauncherVersion)) {
                        throw new Exception("Лаунчер устарел. Скачайте новую версию на сайте.");
                    }
                    new Updater(gameDir, layout.cacheDir(server), server.filesBase(),
                            new Updater.Progress() {
                                @Override
                                public void status(String text) {
                                    publish(new Object[]{"detail", text});
                                }

                                @Override
                                public void check(int done, int total) {
                                    publish(new Object[]{"check", done, total});
                                }

                                @Override
                                public void download(long done, long total) {
                                    publish(new Object[]{"dl", done, total});
                                }
                            }).update(manifest);
                    // Assets are installed only when the manifest names an asset index URL.
                    if (manifest.assetIndexUrl != null) {
                        say("Ресурсы Minecraft");
                        AssetsInstaller.ensure(layout.assetsDir(server), manifest.assetIndex,
                                manifest.assetIndexUrl, manifest.assetIndexSha1, jp);
                    }
                } else {
                    say("Локальный клиент");
                    Path path = Paths.get(server.localLaunchJson);
                    manifest = Manifest.fromLaunchJson(new String(Files.readAllBytes(path),
                            StandardCharsets.UTF_8));
                }

                // версия Java — из манифеста, иначе из настроек сервера
                int java = manifest.javaMajor > 0 ? manifest.javaMajor : server.javaMajor;
                Path javaExe = null;
                // With a Java override configured, javaExe stays null and the GameLauncher gets no
                // path from this method.
                if (cfg.javaOverride.isEmpty()) {
                    javaExe = JavaInstaller.installed(layout.javaDir(java));
                    // для Java 8 — запасной вариант: Java, которую подберёт GameLauncher
                    if (javaExe == null && java == 8) {
                        try {
                            javaExe = new GameLauncher(cfg, gameDir).javaExecutable(manifest);
                        } catch (Exception planBFailed) {
                            javaExe = null;
                        }
                    }
                    if (javaExe == null) {
                        say("Установка Java " + java);
                        javaExe = JavaInstaller.ensure(java, layout.javaDir(java), jp);
                    }
                }

                say("Запуск Minecraft");
                GameLauncher launcher = new GameLauncher(cfg, gameDir, layout.assetsDir(server),
                        javaExe, server.host, server.port);
                // The full command is logged with the access token text replaced by asterisks.
                Log.info("Запуск: " + String.join(" ",
                        launcher.buildCommand(manifest, s, settings))
                        .replace(s.accessToken, "***"));
                return launcher.launch(manifest, s, settings);
            }

            private void say(String text) {
                publish(new Object[]{"busy", text});
            }

            @Override
            protected void process(List<Object[]> chunks) {
                for (Object[] c : chunks) {
                    // Each chunk goes to the matching play-bar method; an unknown tag is skipped.
                    switch ((String) c[0]) {
                        case "busy":
                            playBar.busy((String) c[1]);
                            break;
                        case "detail":
                            playBar.detail((String) c[1]);
                            break;
                        case "check":
                            playBar.check((Integer) c[1], (Integer) c[2]);
                            break;
                        case "dl":
                            playBar.download((Long) c[1], (Long) c[2]);
                            break;
                    }
                }
            }

            @Override
            protected void done() {
                try {
                    // Success hands the process to gameStarted(); a newer launcher named in the
                    // manifest is only logged here, not installed.
                    Process p = get();
                    gameStarted(p);
                    if (manifest != null && manifest.latestLauncherVersion != null
                            && GameLauncher.versionLess(LauncherConfig.LAUNCHER_VERSION,
                            manifest.latestLauncherVersion)) {
                        Log.info("Доступна новая версия лаунчера " + manifest.latestLauncherVersion);
                    }
                } catch (Exception e) {
                    // On failure the error is logged and shown, the lock is lifted and the button
                    // text reset to match the server.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    Log.error("Ошибка запуска", cause);
                    playBar.error("Не удалось запустить", cause.getMessage());
                    setBusy(false);
                    playBar.play.setText(selected.playable() ? "ИГРАТЬ" : "СКОРО");
                }
            }
        }.execute();
    }

    private void gameStarted(final Process p) {
        // Recording the process first makes the later setBusy(false) keep play and logout
        // disabled.
        game = p;
        final long launchedAt = System.currentTimeMillis();
        playBar.idle("Игра запущена", "Лаунчер вернётся, когда вы закроете Minecraft");
        playBar.play.setText("В ИГРЕ");
        setBusy(false);

        // In CLOSE mode the launcher exits 1.5 s after the game starts and does not watch the
        // process.
        if (settings.afterLaunch == Settings.AfterLaunch.CLOSE) {
            Timer t = new Timer(1500, e -> System.exit(0));
            t.setRepeats(false);
            t.start();
            return;
        }
        // After 2.5 s the window hides and polling stops, but only if the game is still running,
        // so a quick crash leaves the launcher showing.
        Timer hide = new Timer(2500, e -> {
            if (game != null) {
                setVisible(false);
                root.setAnimated(false);
                stopPolling();
            }
        });
        hide.setRepeats(false);
        hide.start();

        // A daemon thread waits for the game to exit, measures its run time and passes the result
        // to gameExited() on the event thread.
        Thread watcher = new Thread(() -> {
            int code;
            try {
                code = p.waitFor();
            } catch (InterruptedException e) {
                return;
            }
            long ran = System.currentTimeMillis() - launchedAt;
            SwingUtilities.invokeLater(() -> gameExited(code, ran, launchedAt));
        }, "game-watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    private void gameExited(int code, long ranMs, long sinceMs) {
        // Clearing game before setBusy() and updatePlayButton() lets those restore the normal play
        // button.
        game = null;
        Log.info("Игра завершилась с кодом " + code + " через " + (ranMs / 1000) + " с");
        setVisible(true);
        toFront();
        root.setAnimated(settings.animations);
        startPolling();
        setBusy(false);
        updatePlayButton();

        // Отчёт о сбое, появившийся после запуска игры.
        GameLauncher helper = new GameLauncher(cfg, gameDir());
        // Looks for a crash report written since the launch time, so older reports are ignored.
        Path crash = helper.crashReportSince(sinceMs);
        // A clean run means exit code 0 and no new report; only then is the session length shown.
        if (code == 0 && crash == null) {
            playBar.idle("Готово к игре",
                    "Последняя сессия: " + formatDuration(ranMs));
            return;
        }
        // The open button points at the new crash report when there is one, otherwise at the game
        // log.
        Path target = crash != null ? crash : helper.logFile();
        playBar.error("Игра завершилась с ошибкой",
                "Код " + code + (crash != null ? ", есть отчёт о сбое" : ""));
        notice.show(Notice.Kind.ERROR,
                crash != null
                        ? "Minecraft упал. Отчёт о сбое: " + crash.getFileName()
                        : "Minecraft закрылся с ошибкой (код " + code
                        + "). Подробности в журнале.",
                crash != null ? "Открыть отчёт" : "Открыть журнал",
                () -> openPath(target));
    }

    /**
     * Rounds down to whole minutes: 3,725,000 ms is 62 min and prints as 1 h 2 min, and anything
     * under 60,000 ms gets the under-a-minute text.
     */
    private static String formatDuration(long ms) {
        long min = ms / 60_000;
        if (min < 1) return "меньше минуты";
        if (min < 60) return min + " мин";
        return (min / 60) + " ч " + (min % 60) + " мин";
    }

    private void quit() {
        // Asks for confirmation only while busy; any answer other than yes keeps the launcher
        // open.
        if (busy && JOptionPane.showConfirmDialog(this,
                "Идёт обновление клиента. Прервать и выйти?",
                cfg.projectName, JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        settings.save();
        System.exit(0);
    }

    // ---- утилиты ------------------------------------------------------------------------------

    private void openUrl(String url) {
        // Null or empty URLs are ignored; if the browser cannot open one, the URL is shown in a
        // notice so it can be copied.
        if (url == null || url.isEmpty()) {
            return;
        }
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            notice.show(Notice.Kind.WARN, "Откройте в браузере: " + url, null, null);
        }
    }

    private void openPath(Path path) {
        try {
            // Creates the folder first: the path itself when it is a directory or its text has no
            // dot, otherwise its parent; a log file such as logs/latest.log makes the logs folder.
            // The dot test covers the whole path string, not only the last name.
            Files.createDirectories(Files.isDirectory(path) || !path.toString().contains(".")
                    ? path : path.getParent());
            Desktop.getDesktop().open(path.toFile());
        } catch (Exception e) {
            notice.show(Notice.Kind.WARN, "Не удалось открыть: " + path, null, null);
        }
    }
}
