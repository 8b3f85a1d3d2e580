/*
 * Drives the whole LauncherFrame against a Loopback site. The properties set in start point the
 * root folder, login, refresh, site, news, game Java and server list at the stub and a temp
 * directory. The server list holds a playable local server whose launch.json runs FakeProgram, and
 * a second server in the soon state. The helpers run work on the Swing event thread through edt,
 * poll with until and waitShown, collect components by type, and click by dispatching mouse
 * events. Each test signs in or restores a session, then checks what the window shows, what it
 * sends and what it writes under launcher/.
 */
package dalvonix.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dalvonix.launcher.FakeProgram;
import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.Loopback;
import dalvonix.launcher.Settings;
import dalvonix.launcher.kit.Waits;
import dalvonix.launcher.ui.kit.UiButton;
import dalvonix.launcher.ui.kit.UiToggle;
import dalvonix.launcher.util.Json;

/** The window's jobs, driven through the views and buttons that LauncherFrame wires. */
class LauncherFrameTest {

    @TempDir
    Path dir;
    Loopback site;
    /**
     * Every frame opened here is disposed in stop, so no window outlives its test.
     */
    final List<LauncherFrame> frames = new ArrayList<>();

    /**
     * A successful reply with a 32-hex uuid and new-token, reused for both sign-in and refresh.
     */
    static final String OK = "{\"ok\":true,\"username\":\"Steve\",\"uuid\":\"0123456789abcdef0123456789abcdef\",\"accessToken\":\"new-token\"}";

    @BeforeEach
    void start() throws Exception {
        site = new Loopback();
        // Set before any frame exists, because frame() loads the config that reads these
        // properties.
        System.setProperty("dalvonix.root", dir.toString());
        System.setProperty("dalvonix.auth.mode", "site");
        System.setProperty("dalvonix.auth.url", site.url("/api/login"));
        System.setProperty("dalvonix.auth.refreshUrl", site.url("/api/auth/refresh"));
        System.setProperty("dalvonix.site.url", site.url(""));
        System.setProperty("dalvonix.news.url", site.url("/api/news"));
        System.setProperty("dalvonix.game.java", FakeProgram.java());
        System.setProperty("dalvonix.servers.file", dir.resolve("servers.json").toString());
        // winter has no game dir and the soon state, so it can be chosen but not played.
        Loopback.write(dir.resolve("servers.json"), "{\"servers\":[{\"id\":\"local\",\"name\":\"Local\",\"localGameDir\":\"local\","
                + "\"localLaunchJson\":\"local/launch.json\",\"host\":\"127.0.0.1\",\"port\":1},{\"id\":\"winter\",\"name\":\"Winter\",\"state\":\"soon\"}]}");
        // The classpath entry game.jar is relative to the local game dir.
        Loopback.write(dir.resolve("local/launch.json"), "{\"mainClass\":\"" + FakeProgram.class.getName() + "\",\"classpath\":[\"game.jar\"]}");
        FakeProgram.jar(dir.resolve("local/game.jar"));
    }

    @AfterEach
    void stop() throws Exception {
        // Disposed on the event thread, and before the site closes.
        for (LauncherFrame f : frames) SwingUtilities.invokeAndWait(f::dispose);
        site.close();
        Loopback.clearSettings();
    }

    // ---- helpers ----


    static <T> T edt(Callable<T> c) throws Exception {
        // The result and any exception are carried out of invokeAndWait, and the exception is
        // rethrown on the calling thread. A failure inside the callable therefore fails the test
        // instead of being lost on the event thread.
        AtomicReference<T> out = new AtomicReference<>();
        AtomicReference<Exception> err = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                out.set(c.call());
            } catch (Exception e) {
                err.set(e);
            }
        });
        if (err.get() != null) throw err.get();
        return out.get();
    }

    static void until(String what, BooleanSupplier check) throws Exception {
        // Every poll runs on the event thread, so it sees component state in step with Swing.
        Waits.until(what, () -> edt(check::getAsBoolean));
    }

    LauncherFrame frame() throws Exception {
        // The constructor and setVisible both run on the event thread.
        LauncherFrame f = edt(() -> new LauncherFrame(LauncherConfig.load()));
        frames.add(f);
        edt(() -> {
            f.setVisible(true);
            return null;
        });
        return f;
    }

    /**
     * Depth-first over nested containers, in component order, so one() returns the first match in
     * that order.
     */
    static <T> List<T> all(Container c, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) out.add(type.cast(child));
            if (child instanceof Container) out.addAll(all((Container) child, type));
        }
        return out;
    }

    static <T> T one(Container c, Class<T> type) {
        // Throws IndexOutOfBoundsException when no component of the type exists.
        return all(c, type).get(0);
    }

    /** Every text the window shows now: labels and buttons that are showing. */
    static String shown(LauncherFrame f) throws Exception {
        return edt(() -> {
            StringBuilder sb = new StringBuilder();
            for (Component c : all(f.getLayeredPane(), Component.class)) {
                // Hidden cards and labels are skipped, so text on a view that is not showing is
                // ignored.
                if (!c.isShowing()) continue;
                if (c instanceof JLabel) sb.append(((JLabel) c).getText()).append('\n');
                if (c instanceof UiButton) sb.append(((UiButton) c).getText()).append('\n');
            }
            return sb.toString();
        });
    }

    static void waitShown(LauncherFrame f, String text) throws Exception {
        try {
            Waits.until("\"" + text + "\" on screen", () -> shown(f).contains(text));
        } catch (AssertionError e) {
            // The current window text is added to the message to show what was on screen instead.
            throw new AssertionError(e.getMessage() + " in:\n" + shown(f));
        }
    }

    static void click(Component c) throws Exception {
        edt(() -> {
            // Aims at the centre of the component and sends press, release and click, so a
            // listener on any of the three fires.
            int x = c.getWidth() / 2, y = c.getHeight() / 2;
            for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
            }
            return null;
        });
    }

    static void type(javax.swing.text.JTextComponent field, String text) throws Exception {
        edt(() -> {
            field.setText(text);
            return null;
        });
    }

    /**
     * Reads a private field declared on the object's own class; fields inherited from a superclass
     * are not found.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }


    /** The site answers the next sign-in with status and body; the card sends login and password. */
    private void signIn(LauncherFrame f, LoginView v, String login, int status, String body) throws Exception {
        // The route is set before typing, so the request this sign-in sends gets this reply.
        site.on("/api/login", status, body);
        type(v.login, login);
        type(v.pass, "pw");
        submit(f, v);
    }

    private void submit(LauncherFrame f, LoginView v) throws Exception {
        click(v.submit);
        // Done when submit is enabled again, meaning the reply was handled and the card stayed, or
        // when home is showing after a sign-in.
        until("sign-in answered", () -> v.submit.isEnabled() || one(f.getContentPane(), HomeView.class).isShowing());
    }

    // ---- jobs ----

    @Test
    void siteSignInTwoFactorAndCardStates() throws Exception {
        LauncherFrame f = frame();
        LoginView v = one(f.getContentPane(), LoginView.class);
        // Submitting with empty fields shows the prompt to enter a login and password.
        click(v.submit);
        waitShown(f, "Введите ник или почту и пароль");

        signIn(f, v, "Steve", 401, "{\"ok\":false,\"error\":\"Неверный логин или пароль\"}");
        waitShown(f, "Неверный логин или пароль");

        signIn(f, v, "Steve", 401, "{\"ok\":false,\"error\":\"Нужен код\",\"code\":\"need_2fa\"}");
        // need_2fa switches the card to its code step.
        until("code step", v::codeStep);
        // Two digits are too short, so the code format hint appears.
        type(v.code, "12");
        click(v.submit);
        waitShown(f, "Код: 6 цифр или резервный a1b2c-3d4e5");

        String token = Loopback.repeat("5a", 32);
        site.on("/api/login", 200, OK.replace("}", ",\"deviceToken\":\"" + token + "\"}"));
        // The space inside the code is removed before sending, as the sent "123456" shows.
        type(v.code, "123 456");
        // With rememberDevice on, remember is sent as true and the returned device token is stored
        // in devices.json next to the session.
        click(v.rememberDevice);
        submit(f, v);
        Map<String, Object> sent = Json.parseObject(site.last("/api/login").body);
        assertEquals("123456", sent.get("code"));
        assertEquals(Boolean.TRUE, sent.get("remember"));
        assertTrue(Loopback.read(dir.resolve("launcher/devices.json")).contains(token));
        assertTrue(Loopback.read(dir.resolve("launcher/session.json")).contains("new-token"));

        // Logging out returns to the card and deletes session.json.
        click(all(f.getLayeredPane(), UiButton.class).stream().filter(b -> b.getText().equals("Выйти")).findFirst().get());
        until("back on the card", v::isShowing);
        assertFalse(Files.exists(dir.resolve("launcher/session.json")));

        // The stored device token goes instead of a code; refused, it is forgotten.
        signIn(f, v, "Steve", 401, "{\"ok\":false,\"error\":\"Нужен код\",\"code\":\"need_2fa\"}");
        // On the next sign-in the stored device token is sent. The site answers need_2fa, so the
        // token is dropped and devices.json is deleted.
        assertEquals(token, Json.parseObject(site.last("/api/login").body).get("deviceToken"));
        until("code step", v::codeStep);
        assertFalse(Files.exists(dir.resolve("launcher/devices.json")));

        // A banned account is offered a link to the site account page.
        signIn(f, v, "Griefer", 403, "{\"ok\":false,\"error\":\"Аккаунт заблокирован\",\"code\":\"banned\"}");
        waitShown(f, "Аккаунт заблокирован");
        waitShown(f, "Открыть личный кабинет");

        // need_verify offers to resend the email instead, and the account link is not shown.
        signIn(f, v, "Newbie", 403, "{\"ok\":false,\"error\":\"x\",\"code\":\"need_verify\"}");
        waitShown(f, "Почта не подтверждена");
        waitShown(f, "Отправить письмо ещё раз");
        assertFalse(shown(f).contains("Открыть личный кабинет"));
        // accountUrl is the site URL plus /account.
        assertEquals(v.accountUrl, site.url("/account"));
    }

    @Test
    void rememberedSessionRenewedOrExpired() throws Exception {
        // With a session on disk, startup sends a refresh carrying the old token, and the token
        // from the reply is saved.
        Loopback.write(dir.resolve("launcher/session.json"), "{\"username\":\"Steve\",\"uuid\":\"0123\",\"accessToken\":\"old-token\"}");
        site.on("/api/auth/refresh", 200, OK);
        LauncherFrame f = frame();
        until("home", () -> one(f.getContentPane(), HomeView.class).isShowing());
        // The first request the site receives is the refresh.
        assertEquals("old-token", Json.parseObject(site.requests.get(0).body).get("accessToken"));
        assertTrue(Loopback.read(dir.resolve("launcher/session.json")).contains("new-token"));

        // When the refresh is refused, the session file is deleted and the card shows the expiry
        // message.
        site.on("/api/auth/refresh", 401, "{\"ok\":false,\"error\":\"Сессия истекла\"}");
        LauncherFrame g = frame();
        waitShown(g, "Сессия истекла, войдите снова");
        assertFalse(Files.exists(dir.resolve("launcher/session.json")));
    }

    @Test
    void offlineNickRememberedUntilLogout() throws Exception {
        // In offline mode the nickname rule is checked locally, and no login request is sent.
        System.setProperty("dalvonix.auth.mode", "offline");
        LauncherFrame f = frame();
        LoginView v = one(f.getContentPane(), LoginView.class);
        type(v.login, "ab");
        click(v.submit);
        waitShown(f, "Ник: 3–16 символов, латиница, цифры и _");
        type(v.login, "Steve");
        click(v.submit);
        until("home", () -> one(f.getContentPane(), HomeView.class).isShowing());
        assertTrue(site.requests.stream().noneMatch(r -> r.path.startsWith("/api/login")));

        // A second frame restores the offline nickname. Logging out sets rememberMe to false, so a
        // third frame stays on the card.
        LauncherFrame g = frame();
        until("restored", () -> one(g.getContentPane(), HomeView.class).isShowing());
        click(all(g.getLayeredPane(), UiButton.class).stream().filter(b -> b.getText().equals("Выйти")).findFirst().get());
        assertFalse(Settings.load(dir.resolve("launcher")).rememberMe);
        LauncherFrame h = frame();
        // A fixed wait, since the check is that home never appears and there is nothing to poll
        // for.
        Thread.sleep(300);
        assertTrue(edt(() -> one(h.getContentPane(), LoginView.class).isShowing()));
    }

    @Test
    void homeSettingsProfileAndPlay() throws Exception {
        Loopback.write(dir.resolve("launcher/session.json"), "{\"username\":\"Steve\",\"uuid\":\"0123\",\"accessToken\":\"old\"}");
        site.on("/api/auth/refresh", 200, OK)
                .on("/api/news", 200, "{\"news\":[{\"title\":\"Открытие сервера\",\"text\":\"Скоро\",\"url\":\"https://site.test/n\"}]}")
                .on("/api/launcher/wallet", 200, "{\"ok\":true,\"balance\":5,\"rubies\":1,\"servers\":[{\"id\":\"local\",\"name\":\"Local\"}]}")
                .on("/api/launcher/coins/transfer", 400, "{\"ok\":false,\"error\":\"Сервер закрыт для переводов\"}");
        // The status server listens on a free port, written into the local server entry before the
        // frame reads servers.json.
        ServerSocket status = Loopback.statusServer("{\"players\":{\"online\":7,\"max\":40},\"description\":\"§aLocal\"}");
        Loopback.write(dir.resolve("servers.json"), Loopback.read(dir.resolve("servers.json")).replace("\"port\":1", "\"port\":" + status.getLocalPort()));
        LauncherFrame f = frame();
        HomeView home = one(f.getContentPane(), HomeView.class);
        until("home", home::isShowing);
        waitShown(f, "ПОСЛЕДНЯЯ НОВОСТЬ");
        waitShown(f, "Сейчас играют: 7");
        // Closed once the player count has been shown.
        status.close();
        // A news row opens the browser when browsing is supported. Otherwise the URL is shown as
        // text, so that case is checked only where browsing is unsupported.
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            click(one(home, Class.forName(HomeView.class.getName() + "$NewsRow").asSubclass(Component.class)));
            waitShown(f, "Откройте в браузере: https://site.test/n");
        }

        // The soon server is chosen and remembered, and Play tells it is not open.
        List<Component> rows = edt(() -> {
            List<Component> out = new ArrayList<>();
            for (Component c : all(home, Component.class)) if (c.getClass().getSimpleName().equals("Item")) out.add(c);
            return out;
        });
        PlayBar bar = one(f.getContentPane(), PlayBar.class);
        click(rows.get(1));
        assertEquals("winter", Settings.load(dir.resolve("launcher")).selectedServer);
        // Choosing the soon server is saved to settings and disables Play.
        assertFalse(edt(bar.play::isEnabled));
        // Back to the local server, so Play works later in this test.
        click(rows.get(0));

        // Settings: fullscreen is saved and reaches the game's command line; re-check drops the hash cache.
        SettingsView settings = one(f.getContentPane(), SettingsView.class);
        UiToggle fullscreen = one(settings, UiToggle.class);
        click(fullscreen);
        assertTrue(Settings.load(dir.resolve("launcher")).fullscreen);
        Loopback.write(dir.resolve("launcher/cache/local/hashcache.json"), "{}");
        click(settings.recheck);
        assertFalse(Files.exists(dir.resolve("launcher/cache/local/hashcache.json")));
        waitShown(f, "Готово. При следующем запуске все файлы будут проверены заново.");

        // Profile: the balance check refuses before any request; a refused transfer keeps the balance.
        ProfilePanel profile = one(f.getLayeredPane(), ProfilePanel.class);
        // Clicking the user chip opens the profile and loads the wallet.
        click(all(f.getLayeredPane(), Component.class).stream().filter(c -> c.getClass().getSimpleName().equals("UserChip")).findFirst().get());
        until("wallet loaded", () -> {
            try {
                // Reads the private balance.coins through reflection. Any exception while the
                // wallet is still loading counts as not yet.
                return (long) field(field(profile, "balance"), "coins") == 5;
            } catch (Exception e) {
                return false;
            }
        });
        javax.swing.JTextField amount = one(profile, javax.swing.JTextField.class);
        UiButton send = all(profile, UiButton.class).stream().filter(b -> b.getText().equals("Перевести")).findFirst().get();
        // The request count is taken first, to prove that the local balance check sends nothing.
        int before = site.requests.size();
        type(amount, "10");
        click(send);
        // Asking for 10 when the site reported 5 coins is refused locally.
        waitShown(f, "Недостаточно монет: на сайте 5.");
        assertEquals(before, site.requests.size());
        type(amount, "3");
        click(send);
        waitShown(f, "Сервер закрыт для переводов");
        assertEquals(5L, field(field(profile, "balance"), "coins"));
        // The transfer body carries the server id and the amount, and it is authorised with the
        // refreshed token.
        assertEquals("{\"server\":\"local\",\"amount\":3}", site.last("/api/launcher").body);
        assertEquals("Bearer new-token", site.last("/api/launcher").auth);
        edt(() -> {
            // Escape, bound on the root pane, closes the profile panel.
            f.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0))
                    .actionPerformed(new ActionEvent(f, ActionEvent.ACTION_PERFORMED, ""));
            return null;
        });
        assertFalse(edt(profile::isVisible));

        // Play the local client; the game's exit brings the launcher back, a crash shows its report.
        click(bar.play);
        Path log = dir.resolve("local/logs/launcher-game.log");
        Waits.until("game ran", () -> Files.exists(log) && Loopback.read(log).contains("--fullscreen"));
        // When the game exits, the launcher returns and shows the last session time.
        waitShown(f, "Последняя сессия: меньше минуты");
        // With crash-next in the game dir, the next run ends with crash-1.txt reported.
        Files.createFile(dir.resolve("local/crash-next"));
        click(bar.play);
        waitShown(f, "Minecraft упал. Отчёт о сбое: crash-1.txt");
    }

    @Test
    void playRemoteClientFromSignedManifest() throws Exception {
        System.setProperty("dalvonix.auth.mode", "offline");
        KeyPair keys = Loopback.keys();
        // The manifest is signed with a fresh key pair whose public key the launcher is given.
        System.setProperty("dalvonix.sign.publicKey", Loopback.publicKey(keys));
        byte[] jar = Files.readAllBytes(FakeProgram.jar(dir.resolve("build/game.jar")));
        String sha = dalvonix.launcher.util.Hashing.sha256(dir.resolve("build/game.jar"));
        // The minLauncherVersion of 9.0 is above the running launcher, as the refusal below shows.
        String manifest = "{\"minLauncherVersion\":\"9.0\",\"mainClass\":\"" + FakeProgram.class.getName()
                + "\",\"classpath\":[\"libraries/game.jar\"],\"files\":[{\"path\":\"libraries/game.jar\",\"size\":"
                + jar.length + ",\"sha256\":\"" + sha + "\"}]}";
        // The manifest, its signature and the jar are served under /c/, and the jar's path is
        // relative to the manifest's folder.
        site.on("/c/manifest.json", 200, manifest).on("/c/manifest.json.sig", 200, Loopback.sign(keys, manifest))
                .on("/c/libraries/game.jar", 200, jar);
        // The only server has just a manifest URL, so its game dir becomes clients/remote.
        Loopback.write(dir.resolve("servers.json"), "{\"servers\":[{\"id\":\"remote\",\"manifest\":\"" + site.url("/c/manifest.json") + "\"}]}");
        LauncherFrame f = frame();
        LoginView v = one(f.getContentPane(), LoginView.class);
        type(v.login, "Steve");
        click(v.submit);
        PlayBar bar = one(f.getContentPane(), PlayBar.class);
        until("home", bar::isShowing);
        click(bar.play);
        waitShown(f, "Лаунчер устарел. Скачайте новую версию на сайте.");

        // Lowered to 1.0 and signed again, the manifest passes. The jar is downloaded into
        // clients/remote/libraries and the game starts.
        manifest = manifest.replace("9.0", "1.0");
        site.on("/c/manifest.json", 200, manifest).on("/c/manifest.json.sig", 200, Loopback.sign(keys, manifest));
        click(bar.play);
        Path log = dir.resolve("clients/remote/logs/launcher-game.log");
        Waits.until("game ran", () -> Files.exists(log) && Loopback.read(log).contains("--username, Steve"));
        assertTrue(Files.exists(dir.resolve("clients/remote/libraries/game.jar")));
    }
}
