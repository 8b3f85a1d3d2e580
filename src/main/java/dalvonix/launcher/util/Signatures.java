/*
 * Checks detached file signatures: a public key is decoded once from its Base64 X.509 text, and
 * verify then tests a file's bytes against a Base64 SHA256withRSA signature. Key errors surface as
 * IllegalArgumentException, while every signature problem simply yields false.
 */
package dalvonix.launcher.util;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** Отдельные подписи файлов: Base64 от SHA256withRSA, ключ — Base64 X.509 (sign.publicKey). */
public final class Signatures {

    private Signatures() {
    }

    public static PublicKey publicKey(String base64) {
        try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so a key wrapped over several lines still decodes.
            byte[] der = Base64.getMimeDecoder().decode(base64.getBytes(StandardCharsets.US_ASCII));
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            // Any failure, bad Base64 or bytes that are not an RSA key, is reported as one message
            // naming the setting.
            throw new IllegalArgumentException("sign.publicKey: неверный ключ RSA", e);
        }
    }

    /** true — подпись сходится с данными; неверный Base64 и чужая подпись дают false. */
    public static boolean verify(PublicKey key, byte[] data, String signature) {
        try {
            // A new Signature per call, so concurrent checks share no state.
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(key);
            s.update(data);
            // The signature text is trimmed first, so a trailing newline from a .sig file does no
            // harm.
            return s.verify(Base64.getMimeDecoder().decode(signature.trim()));
        } catch (Exception e) {
            return false;
        }
    }
}
