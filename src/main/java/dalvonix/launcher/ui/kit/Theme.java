package dalvonix.launcher.ui.kit;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The launcher's shared palette, fonts and pixel-style drawing helpers.
 */
public final class Theme {

    // ---- surfaces ----
    public static final Color BG          = new Color(0x17161A);
    public static final Color BG2         = new Color(0x1F1E23);
    public static final Color CARD        = new Color(0x29282E);
    /** Same as {@link #CARD}. */
    public static final Color CARD_SOLID  = CARD;
    public static final Color CARD2       = new Color(0x33323A);
    public static final Color FIELD       = new Color(0x121115);
    public static final Color EDGE        = new Color(0x09090B);
    public static final Color LINE        = new Color(0x45434D);
    public static final Color LINE_SOFT   = new Color(255, 255, 255, 20);

    // ---- text ----
    public static final Color TEXT        = new Color(0xF2EEE3);
    public static final Color MUTED       = new Color(0xA8A397);
    public static final Color DIM         = new Color(0x77736A);

    // ---- accents ----
    /** The accent: caret, focus ring, link text. */
    public static final Color ACCENT      = new Color(0x7FD15A);
    public static final Color ACCENT_HOVER = new Color(0xA2E384);
    /** Contrast for text sitting on the accent. */
    public static final Color ACCENT_TEXT = Color.WHITE;
    /** Primary button face and text selection. */
    public static final Color PLAY        = new Color(0x3C8527);
    public static final Color PLAY_HOVER  = new Color(0x4A9E31);
    public static final Color PLAY_DARK   = new Color(0x1E4A12);
    public static final Color MAGIC       = new Color(0xB48CFF);
    public static final Color GOLD        = new Color(0xF2C14E);
    public static final Color AQUA        = new Color(0x59C8D8);

    // ---- semantic ----
    public static final Color HOVER       = CARD2;
    public static final Color TRACK       = new Color(0x121115);
    public static final Color OK          = ACCENT;
    public static final Color DANGER      = new Color(0xE5604A);
    public static final Color WARN        = GOLD;

    // ---- type ----
    private static final String FAMILY = pickFamily();
    private static final Map<String, Font> CACHE = new HashMap<>();
    private static final Font MINECRAFT = loadMinecraftFont();
    private static BufferedImage grass; // the pixel-art grass border texture
    private static boolean grassTried;
    public static final int GRASS = 12;

    private static String pickFamily() {
        String[] wanted = {"Segoe UI Variable Text", "Segoe UI", "Inter", "Noto Sans", "DejaVu Sans"};
        String[] have = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        for (String w : wanted)
            for (String h : have) if (h.equalsIgnoreCase(w)) return h;
        return "Dialog";
    }

    // Each (style, size) font is derived once and then served from the cache.
    public static Font font(int style, float size) {
        String key = style + ":" + size;
        Font f = CACHE.get(key);
        if (f == null) CACHE.put(key, f = new Font(FAMILY, style, 12).deriveFont(size));
        return f;
    }

    // Press Start 2P ships in resources; null when it is missing or cannot be loaded.
    private static Font loadMinecraftFont() {
        try (InputStream in = Theme.class.getResourceAsStream("/assets/fonts/PressStart2P-Regular.ttf")) {
            return in == null ? null : Font.createFont(Font.TRUETYPE_FONT, in);
        } catch (Exception e) { return null; }
    }

    public static Font pixel(float size) {
        // The fallback is a rounded bold size cached under the style:size key, so pixel(10) yields
        // font(BOLD, 15).
        if (MINECRAFT == null) return font(Font.BOLD, Math.round(size * 1.45f)); // graceful fallback
        // The "px:" prefix keeps pixel-font entries apart from the numeric style:size keys in the
        // shared cache.
        String key = "px:" + size;
        Font f = CACHE.get(key);
        if (f == null) CACHE.put(key, f = MINECRAFT.deriveFont(size));
        return f;
    }

    public static boolean hasPixel() { return MINECRAFT != null; }

    /** Applies the pixel-font rendering rules: no text antialiasing, no fractional metrics. */
    public static void crisp(Graphics2D g) {
        // Without the pixel font, text keeps whatever antialiasing the caller set.
        if (MINECRAFT == null) return;
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
    }

    // ---- panels ----

    /** Opaque bordered panel with the default {@link #EDGE} ring. */
    public static void panel(Graphics2D g, int x, int y, int w, int h, Color fill) {
        panel(g, x, y, w, h, fill, EDGE);
    }

    /** Pixel card: hard square edge ring, flat fill, top-left bevel highlight and bottom-right shade. */
    public static void panel(Graphics2D g, int x, int y, int w, int h, Color fill, Color edge) {
        // Nothing is drawn at 4px or less, because the two 2px ring sides would leave no interior.
        // Note that the edge ring is a full fill that the face then covers.
        if (w <= 4 || h <= 4) return;
        g.setColor(edge); g.fillRect(x, y, w, h);
        g.setColor(fill); g.fillRect(x + 2, y + 2, w - 4, h - 4);
        // Inner bevel: light along the top-left, shade along the bottom-right.
        bevel(g, x + 2, y + 2, w - 4, h - 4);
    }

    /** The inset bevel alone, for surfaces without an edge ring. */
    public static void bevel(Graphics2D g, int x, int y, int w, int h) {
        // The strips are cut so no pixel is painted twice. Top and left get the light; bottom and
        // right get the shade, starting 2px in. The top-right and bottom-left corners stay light.
        g.setColor(new Color(255, 255, 255, 20)); g.fillRect(x, y, w, 2);
        g.fillRect(x, y + 2, 2, h - 2);
        g.setColor(new Color(0, 0, 0, 89));       g.fillRect(x + 2, y + h - 2, w - 2, 2);
                                                  g.fillRect(x + w - 2, y + 2, 2, h - 4);
    }

    /** A hollow pixel ring of thickness {@code t} — focus rings, field borders. */
    public static void frame(Graphics2D g, int x, int y, int w, int h, int t, Color c) {
        g.setColor(c);
        g.fillRect(x, y, w, t);     g.fillRect(x, y + h - t, w, t);
        // The sides cover only the h - 2t rows between the top and bottom bars, so translucent
        // colours don't double at the corners. This assumes h >= 2t.
        g.fillRect(x, y + t, t, h - 2 * t); g.fillRect(x + w - t, y + t, t, h - 2 * t);
    }

    /** Tiles the grass border texture along a {@link #GRASS}-high band; draws nothing if the texture is missing. */
    public static void grass(Graphics2D g, int x, int y, int w) {
        if (!grassTried) {
            // This is set before the read, so a missing or unreadable texture is tried once, not
            // on every paint.
            grassTried = true;
            try (InputStream in = Theme.class.getResourceAsStream("/assets/grass-edge.png")) {
                if (in != null) grass = ImageIO.read(in);
            } catch (Exception ignored) {}
        }
        if (grass == null) return;
        Graphics2D gg = (Graphics2D) g.create();
        gg.clipRect(x, y, w, GRASS);
        gg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        // For example, an 8px-wide texture becomes 24px tiles. With w = 100, tiles start at x,
        // x+24, x+48, x+72 and x+96, and the clip trims the last one to 4px. The height is
        // stretched to GRASS regardless.
        int tile = grass.getWidth() * 3; // integer scale keeps the pixel-art crisp
        for (int tx = x; tx < x + w; tx += tile)
            gg.drawImage(grass, tx, y, tile, GRASS, null);
        gg.dispose();
    }

    /** {@code c} at alpha 0–255, clamped. */
    public static Color alpha(Color c, int a) {
        // Out-of-range alpha is pinned, so alpha(c, 300) gives 255 and alpha(c, -5) gives 0.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, a)));
    }

    public static Color mix(Color a, Color b, float t) {
        // t is clamped to 0..1, and channels are truncated. Mixing 0 and 255 at 0.5 gives 127, and
        // alpha is blended too.
        t = Math.max(0f, Math.min(1f, t));
        return new Color((int) (a.getRed() + (b.getRed() - a.getRed()) * t),
                (int) (a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                (int) (a.getBlue() + (b.getBlue() - a.getBlue()) * t),
                (int) (a.getAlpha() + (b.getAlpha() - a.getAlpha()) * t));
    }

    /** A Graphics wrapped in the standard smooth-render hints. Caller disposes. */
    public static Graphics2D smooth(Graphics g) {
        // This works on a copy so the hints never leak into the caller's Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        return g2;
    }

    /** Ellipsizes {@code s} to fit {@code maxWidth}. */
    public static String ellipsize(String s, FontMetrics fm, int maxWidth) {
        if (fm.stringWidth(s) <= maxWidth) return s;
        String ell = "…";
        int lo = 0, hi = s.length();
        // This is a binary search over prefix lengths. Rounding mid up makes lo = mid always
        // advance, so the loop ends. If no prefix fits, lo ends at 0 and only "…" is returned.
        while (lo < hi) {                       // largest prefix whose "prefix…" still fits
            int mid = (lo + hi + 1) / 2;
            if (fm.stringWidth(s.substring(0, mid) + ell) <= maxWidth) lo = mid; else hi = mid - 1;
        }
        // trim drops a trailing space, so "Launch …" becomes "Launch…".
        return s.substring(0, lo).trim() + ell;
    }

    private Theme() {}
}
