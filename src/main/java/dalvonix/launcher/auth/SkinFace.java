/*
 * Produces an 8x8 face image. fetch asks the given session server for the player's profile,
 * decodes the textures property to find the skin URL, downloads the skin with a size cap, and
 * crops the front of the head with its overlay; every failure or unexpected reply yields null.
 * generated instead paints a face from a hash of the nick with no network access, so the same nick
 * always gives the same picture.
 */
package dalvonix.launcher.auth;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.util.Http;
import dalvonix.launcher.util.Json;
import dalvonix.launcher.util.Log;

/**
 * Лицо текущего скина: профиль с sessionserver → ссылка на скин →
 * грань 8×8 с оверлеем «шляпы».
 * Любой сбой — null.
 */
public final class SkinFace {

    /**
     * A 256 KiB ceiling on a downloaded skin, checked while reading so that a larger body is
     * abandoned.
     */
    private static final int MAX_SKIN_BYTES = 256 * 1024;

    private SkinFace() {
    }

    public static BufferedImage fetch(String sessionserver, String uuid) {
        if (sessionserver == null || sessionserver.isEmpty() || uuid == null || uuid.isEmpty()) {
            return null;
        }
        try {
            // The uuid is accepted with or without dashes, but after they are removed it must be
            // 32 hex digits.
            String id = uuid.replace("-", "");
            // The session server here, and the skin URL taken from the profile later, are both
            // checked with LauncherConfig.safeUrl before any request goes to them.
            if (!id.matches("[0-9a-fA-F]{32}") || !LauncherConfig.safeUrl(sessionserver)) {
                return null;
            }
            String base = sessionserver.endsWith("/") ? sessionserver : sessionserver + "/";
            Http.Response r = Http.get(
                    base + "sessionserver/session/minecraft/profile/" + id + "?unsigned=true");
            if (r.code != 200) {
                return null;
            }
            String skinUrl = skinUrl(r.body);
            if (skinUrl == null || !LauncherConfig.safeUrl(skinUrl)) {
                return null;
            }
            BufferedImage skin = readImage(skinUrl);
            return skin == null ? null : crop(skin);
        } catch (Exception e) {
            Log.info("Скин не загружен: " + e.getMessage());
            return null;
        }
    }

    /** SKIN.url из textures-свойства Yggdrasil-профиля. */
    @SuppressWarnings("unchecked")
    private static String skinUrl(String profileBody) {
        // Uses the first property named "textures". Its value is Base64-encoded JSON whose
        // textures.SKIN.url holds the skin address. With no such property the result is null.
        for (Map<String, Object> prop : (List<Map<String, Object>>) (List<?>) Json.list(
                Json.parseObject(profileBody), "properties")) {
            if (!"textures".equals(Json.str(prop, "name", ""))) {
                continue;
            }
            // Invalid Base64 throws IllegalArgumentException, which fetch catches and logs.
            String json = new String(Base64.getDecoder()
                    .decode(Json.str(prop, "value", "")),
                    StandardCharsets.UTF_8);
            Object textures = Json.parseObject(json).get("textures");
            if (!(textures instanceof Map)) {
                return null;
            }
            Object skin = ((Map<String, Object>) textures).get("SKIN");
            if (!(skin instanceof Map)) {
                return null;
            }
            String url = Json.str((Map<String, Object>) skin, "url", "");
            return url.isEmpty() ? null : url;
        }
        return null;
    }

    private static BufferedImage readImage(String url) throws Exception {
        HttpURLConnection conn = Http.open(url);
        try {
            // Any status other than 200 yields null without reading the body.
            if (conn.getResponseCode() != 200) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    out.write(chunk, 0, n);
                    // Returns null as soon as more than MAX_SKIN_BYTES have arrived; the finally
                    // block still disconnects.
                    if (out.size() > MAX_SKIN_BYTES) {
                        return null;
                    }
                }
            }
            // ImageIO.read returns null for unrecognized image data, and fetch passes that null
            // on.
            return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        } finally {
            conn.disconnect();
        }
    }

    /** Грань головы 8×8 с оверлеем — от масштаба текстуры не зависит. */
    static BufferedImage crop(BufferedImage skin) {
        // s is the pixel scale relative to a 64-pixel-wide skin: 64x64 gives s=1 and 128x128 gives
        // s=2. Widths below 64 and heights under 32*s are rejected.
        int s = skin.getWidth() / 64;
        if (s < 1 || skin.getHeight() < 32 * s) {
            return null;
        }
        BufferedImage face = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // The head front lies at (8..15, 8..15) in skin units and its overlay at (40..47,
                // 8..15), sampled at the top-left pixel of each scaled cell. For example, x=3, y=0
                // at s=2 reads (22,16) and (86,16). The base layer is forced fully opaque.
                int base = skin.getRGB((8 + x) * s, (8 + y) * s) | 0xFF000000;
                int overlay = skin.getRGB((40 + x) * s, (8 + y) * s);
                // пиксель оверлея берётся, только если он в основном непрозрачен
                face.setRGB(x, y, (overlay >>> 24) > 127 ? (overlay | 0xFF000000) : base);
            }
        }
        return face;
    }
    /** Стилизованное лицо 8×8 по нику — детерминированно, без единого запроса. */
    public static BufferedImage generated(String nick) {
        // A null nick hashes as 0, and lowercasing gives "Steve" and "steve" the same face.
        int h = nick == null ? 0 : nick.toLowerCase().hashCode();
        int[] skins = {0xE8B796, 0xD9A07E, 0xC68863, 0xA86F4C, 0x8A5A3C, 0xF0C9A8};
        int[] hairs = {0x2B1D14, 0x4A2F1C, 0x7A4B26, 0xB0782E, 0xD8B25A, 0x1E1E24,
                0x5A5F6E, 0x8C3B2A, 0x36D7C2, 0xA994FF};
        int[] eyes = {0x3B6FD4, 0x3E8E5A, 0x5A3A22, 0x2E2E3A, 0x7B4FC9, 0x2AA6A0};
        // Separate bit ranges of one hash pick each feature: low bits for skin, h>>>4 for hair,
        // h>>>8 for eyes and bit 12 for the fringe side. floorMod keeps the skin index
        // non-negative even when the hash is negative.
        Color skin = new Color(skins[Math.floorMod(h, skins.length)]);
        Color hair = new Color(hairs[Math.floorMod(h >>> 4, hairs.length)]);
        Color eye = new Color(eyes[Math.floorMod(h >>> 8, eyes.length)]);
        boolean fringeLeft = ((h >>> 12) & 1) == 1;

        // Layers are painted in order, and later rectangles overwrite earlier ones: skin fill,
        // darker ear columns, hair over the top two rows and the upper sides, then fringe, eyes,
        // nose and mouth.
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(skin);
        g.fillRect(0, 0, 8, 8);
        g.setColor(shade(skin, 0.9f)); // уши
        g.fillRect(0, 2, 1, 6);
        g.fillRect(7, 2, 1, 6);
        g.setColor(hair); // волосы + макушка
        g.fillRect(0, 0, 8, 2);
        g.fillRect(0, 2, 1, 2);
        g.fillRect(7, 2, 1, 2);
        if (fringeLeft) { // чёлка
            g.fillRect(1, 2, 3, 1);
        } else {
            g.fillRect(4, 2, 3, 1);
        }
        g.setColor(new Color(0xF4F4F4)); // глаза + зрачки
        g.fillRect(1, 4, 1, 1);
        g.fillRect(5, 4, 1, 1);
        g.setColor(eye);
        g.fillRect(2, 4, 1, 1);
        g.fillRect(6, 4, 1, 1);
        g.setColor(shade(skin, 0.82f)); // нос
        g.fillRect(3, 5, 2, 1);
        g.setColor(shade(skin, 0.6f)); // рот
        g.fillRect(2, 6, 4, 1);
        g.dispose();
        return img;
    }

    private static Color shade(Color c, float f) {
        // Scales each channel by f and truncates, so red 232 with f=0.6 becomes 139; the result is
        // opaque.
        return new Color((int) (c.getRed() * f), (int) (c.getGreen() * f), (int) (c.getBlue() * f));
    }

}
