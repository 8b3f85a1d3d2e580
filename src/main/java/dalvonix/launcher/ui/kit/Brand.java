package dalvonix.launcher.ui.kit;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The Prime Day brand artwork, painted from the sprites in
 *  {@code /assets/brand}: the full wordmark and the emblem. */
public final class Brand {

    /**
     * Loaded once at class initialisation. A missing or unreadable sprite stays null and paints as
     * nothing.
     */
    private static final BufferedImage WORDMARK = load("wordmark.png");
    private static final BufferedImage EMBLEM   = load("emblem.png");

    private Brand() {}

    private static BufferedImage load(String name) {
        try (InputStream in = Brand.class.getResourceAsStream("/assets/brand/" + name)) {
            return in == null ? null : ImageIO.read(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** Paints an image with its top-left corner at ({@code x}, {@code y}), scaled
     *  to {@code height}. Returns the drawn width (0 if absent). */
    private static float draw(Graphics2D g2, BufferedImage img, float x, float y, float height) {
        if (img == null) return 0;
        // The width keeps the sprite's aspect ratio: a 200×50 image drawn at height 34 is 136
        // wide.
        float w = img.getWidth() * height / img.getHeight();
        // The caller's interpolation hint is put back afterwards. When none was set, bicubic stays
        // on g2.
        Object interp = g2.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.drawImage(img, Math.round(x), Math.round(y), Math.round(w), Math.round(height), null);
        if (interp != null) g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interp);
        return w;
    }

    /** Paints the emblem; returns its drawn width. */
    public static float paintMark(Graphics2D g2, float x, float y, float size) {
        return draw(g2, EMBLEM, x, y, size);
    }

    /** Paints the Prime Day wordmark; returns its drawn width. */
    public static float paintLogo(Graphics2D g2, float x, float y, float height) {
        return draw(g2, WORDMARK, x, y, height);
    }

    /** App-icon variants for the window / taskbar, smallest to largest. */
    public static List<Image> appIcons() {
        List<Image> out = new ArrayList<>();
        // Sizes without a sprite are skipped, so the list may be short or empty.
        for (int s : new int[]{16, 24, 32, 48, 64, 128, 256}) {
            BufferedImage img = load("icon-" + s + ".png");
            if (img != null) out.add(img);
        }
        return out;
    }
}
