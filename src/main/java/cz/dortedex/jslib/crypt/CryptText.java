package cz.dortedex.jslib.crypt;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Text encryption for values kept in preferences and SQLite (stored passwords). AES in CBC mode
 * with a key taken from the SHA-256 of the key string and the optional salt; the result is the
 * random IV followed by the cipher text, in one line of Base64.
 * decrypt(key, salt, encrypt(key, salt, s)) gives s back, "" included.
 */
public class CryptText {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * Returns the Base64 text, or null when text is null or encryption fails.
     *
     * @param key  key string the AES key is derived from
     * @param salt optional bytes mixed into the key, null for none
     * @param text plain text
     */
    public static String encrypt(String key, byte[] salt, String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] l_aIv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(l_aIv);
            Cipher l_oCipher = Cipher.getInstance(TRANSFORMATION);
            l_oCipher.init(Cipher.ENCRYPT_MODE, createKey(key, salt), new IvParameterSpec(l_aIv));
            byte[] l_aCrypt = l_oCipher.doFinal(text.getBytes(UTF8));

            byte[] l_aData = new byte[IV_LENGTH + l_aCrypt.length];
            System.arraycopy(l_aIv, 0, l_aData, 0, IV_LENGTH);
            System.arraycopy(l_aCrypt, 0, l_aData, IV_LENGTH, l_aCrypt.length);
            return Base64.encodeToString(l_aData, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reverses encrypt with the same key and salt. Null gives null; "" (nothing stored) and text
     * that is not a value encrypt made with this key give "".
     */
    public static String decrypt(String key, byte[] salt, String text) {
        if (text == null) {
            return null;
        }
        if (text.length() == 0) {
            return "";
        }
        try {
            byte[] l_aData = Base64.decode(text, Base64.NO_WRAP);
            if (l_aData.length <= IV_LENGTH) {
                return "";
            }
            Cipher l_oCipher = Cipher.getInstance(TRANSFORMATION);
            l_oCipher.init(Cipher.DECRYPT_MODE, createKey(key, salt), new IvParameterSpec(l_aData, 0, IV_LENGTH));
            byte[] l_aPlain = l_oCipher.doFinal(l_aData, IV_LENGTH, l_aData.length - IV_LENGTH);
            return new String(l_aPlain, UTF8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 256-bit AES key: SHA-256 over the key string's UTF-8 bytes and then the salt.
     */
    private static SecretKeySpec createKey(String key, byte[] salt) throws Exception {
        MessageDigest l_oDigest = MessageDigest.getInstance("SHA-256");
        l_oDigest.update((key == null ? "" : key).getBytes(UTF8));
        if (salt != null) {
            l_oDigest.update(salt);
        }
        return new SecretKeySpec(l_oDigest.digest(), "AES");
    }

}
