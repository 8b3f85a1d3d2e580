package dalvonix.launcher.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.LinearGradientPaint;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.Timer;

import dalvonix.launcher.ui.kit.Theme;

/**
 * Windowed background: one cached bitmap of <code>/assets/background.jpg</code>, drawn cover-fit and
 * shifted right, then faded toward {@link Theme#BG} on the left, at the top and toward the bottom.
 * Falling sparks (gold + copper) drift over it, and a top bar with a grass edge and a frame are drawn
 * each frame. The static part is cached and only rebuilt on resize. A 40 ms timer drives the sparks
 * while {@link #setAnimated} is on.
 */
final class Backdrop extends JPanel {

    private static final int SPARKS = 46;

    private final BufferedImage art;
    private BufferedImage cache;
    private final float[] x = new float[SPARKS];
    private final float[] y = new float[SPARKS];
    private final float[] vy = new float[SPARKS];
    private final float[] size = new float[SPARKS];
    private final float[] phase = new float[SPARKS];
    private final boolean[] copper = new boolean[SPARKS];
    /**
     * Fixed seed, so the spark layout and timing are the same on every launch.
     */
    private final Random rnd = new Random(7);

    private final Timer timer;
    private float t;
    private int bottomReserve = 0;

    Backdrop(LayoutManager layout) {
        super(layout);
        // Opaque holds because the cached base fills every pixel of the panel.
        setOpaque(true);
        setBackground(Theme.BG);
        art = loadArt();
        // The first spawn puts sparks at any height, so the first frame is already filled. Later
        // respawns start just below the bottom edge.
        for (int i = 0; i < SPARKS; i++) spawn(i, true);
        timer = new Timer(40, e -> {
            // t counts seconds: each 40 ms tick adds 0.04. y shrinks every tick, so sparks move up
            // and respawn once they pass just above the top.
            t += 0.04f;
            for (int i = 0; i < SPARKS; i++) {
                y[i] -= vy[i];
                if (y[i] < -0.02f) spawn(i, false);
            }
            repaint();
        });
    }

    void setAnimated(boolean on) {
        // Calling this twice with the same value does nothing more. While the timer is stopped,
        // the sparks stay drawn where they are.
        if (on && !timer.isRunning()) timer.start();
        if (!on && timer.isRunning()) timer.stop();
        repaint();
    }

    /** Any non-zero value dims the whole backdrop under a near-opaque veil; {@code 0} leaves it untouched. */
    void setBottomReserve(int pixels) {
        bottomReserve = pixels;
        repaint();
    }

    private void spawn(int i, boolean anywhere) {
        x[i] = 0.35f + rnd.nextFloat() * 0.65f; // keep sparks off the left part of the window
        y[i] = anywhere ? rnd.nextFloat() : 1.02f;
        // Speed is a fraction of the height per tick, 0.0007 to 0.0023. At 25 ticks/s a spark
        // crosses the window in about 18 to 59 s.
        vy[i] = 0.0007f + rnd.nextFloat() * 0.0016f;
        size[i] = 1.2f + rnd.nextFloat() * 2.6f;
        phase[i] = rnd.nextFloat() * 6.28f;
        copper[i] = rnd.nextFloat() < 0.45f;
    }

    private static BufferedImage loadArt() {
        try (InputStream in = Backdrop.class.getResourceAsStream("/assets/background.jpg")) {
            if (in == null) return null;              // a JAR built without assets just shows flat bg
            return ImageIO.read(in);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The bitmap is rebuilt only when the size differs from the cached one. w and h must be
     * positive, because BufferedImage rejects a zero size.
     */
    private BufferedImage base(int w, int h) {
        if (cache != null && cache.getWidth() == w && cache.getHeight() == h) return cache;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = Theme.smooth(img.getGraphics());
        g.setColor(Theme.BG);
        g.fillRect(0, 0, w, h);

        if (art != null) {
            // Cover-fit: the larger of the two scales fills both axes. E.g. 1920x1080 art in a
            // 1000x600 panel gives s=0.556 and a 1067x600 image.
            float s = Math.max((float) w / art.getWidth(), (float) h / art.getHeight());
            int dw = Math.round(art.getWidth() * s), dh = Math.round(art.getHeight() * s);
            // dx right-aligns the art, moves it back by a quarter of the overflow, then shifts it
            // 60 px right; dy centers it. Example: -67 + 17 + 60 = 10.
            int dx = (w - dw) + Math.round((dw - w) * 0.25f) + 60, dy = (h - dh) / 2;
            g.drawImage(art, dx, dy, dw, dh, null);
        }
        // fade the art out toward the left
        g.setPaint(new LinearGradientPaint(0, 0, w, 0,
                new float[]{0f, 0.38f, 0.62f, 1f},
                new Color[]{Theme.alpha(Theme.BG, 250), Theme.alpha(Theme.BG, 205),
                        Theme.alpha(Theme.BG, 70), Theme.alpha(Theme.BG, 25)}));
        g.fillRect(0, 0, w, h);
        g.setPaint(new GradientPaint(0, 0, Theme.alpha(Theme.BG, 200), 0, 90, Theme.alpha(Theme.BG, 0)));
        g.fillRect(0, 0, w, 90);
        g.setPaint(new GradientPaint(0, h * 0.62f, Theme.alpha(Theme.BG, 0), 0, h, Theme.alpha(Theme.BG, 245)));
        g.fillRect(0, (int) (h * 0.62f), w, h);
        g.dispose();
        cache = img;
        return img;
    }

    @Override
    protected void paintComponent(Graphics gr) {
        int w = getWidth(), h = getHeight();
        gr.drawImage(base(w, h), 0, 0, null);

        if (bottomReserve != 0) {
            gr.setColor(Theme.alpha(Theme.BG, 236));
            gr.fillRect(0, 0, w, h);
        }

        Graphics2D g = Theme.smooth(gr);

        // falling sparks (gold / copper) — squares snapped to a 2-px grid, fading in and out at the edges
        for (int i = 0; i < SPARKS; i++) {
            float dx = x[i] * w + (float) Math.sin(t * 0.8f + phase[i]) * 14f;
            float dy = y[i] * h;
            // Twinkle is 0.1 to 1.0 times 190. The edge fade reaches full strength at y=0.25 near
            // the top and y≈0.853 near the bottom, so y=0.1 gives 0.4. The alpha is then cut to
            // 2/3, at most 126.
            int a = (int) (190f * (0.55f + 0.45f * (float) Math.sin(t * 2.2f + phase[i] * 3f)) *
                    Math.max(0f, Math.min(1f, Math.min(y[i] * 4f, (1.02f - y[i]) * 6f))));
            Color c = copper[i] ? Theme.ACCENT : Theme.GOLD;
            // size spans 1.2 to 3.8, so about 46% of sparks draw as 2 px and the rest as 4 px.
            int s = size[i] < 2.4f ? 2 : 4;
            g.setColor(Theme.alpha(c, a * 2 / 3));
            g.fillRect(Math.round(dx / 2) * 2, Math.round(dy / 2) * 2, s, s);
        }

        // top bar with an edge line and the grass strip beneath it
        g.setColor(Theme.BG2);
        // The bar is drawn after the sparks, so they pass under the 60 px bar. The edge fills rows
        // 58 and 59, and the grass starts at 60.
        g.fillRect(0, 0, w, TitleBar.BAR_HEIGHT);
        g.setColor(Theme.EDGE);
        g.fillRect(0, TitleBar.BAR_HEIGHT - 2, w, 2);
        Theme.grass(g, 0, TitleBar.BAR_HEIGHT, w);

        g.dispose();
    }

    @Override
    public void paint(Graphics gr) {
        // The frame is painted after super.paint so it sits above the child components.
        super.paint(gr);
        // 2-px frame around the whole panel, over the children
        Graphics2D f = (Graphics2D) gr.create();
        Theme.frame(f, 0, 0, getWidth(), getHeight(), 2, Theme.EDGE);
        f.dispose();
    }
}
