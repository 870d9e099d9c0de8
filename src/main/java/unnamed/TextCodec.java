package unnamed;

import android.util.Base64;

/**
 * Base64 (no line breaks) text form of the encrypted request and reply bodies.
 */
public final class TextCodec {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
