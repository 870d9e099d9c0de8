/*
 * encryptAes and decryptAes each build a new cipher through cipher, so they need the same key
 * string. Plain text goes in as UTF-8, and doFinal throws on a wrong key or damaged data.
 */
package unnamed;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding of the protocol bodies; the 128-bit key is the MD5 of the key string.
 */
public final class AesCrypto {

    public static byte[] encryptAes(String plain, String key) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes("UTF-8"));
    }

    public static byte[] decryptAes(byte[] data, String key) throws Exception {
        return cipher(Cipher.DECRYPT_MODE, key).doFinal(data);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        // MD5 always gives 16 bytes, so a key string of any length yields an AES-128 key.
        byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(raw, "AES"));
        return cipher;
    }
}
