/*
 * Round-trips strings through CryptText, keyed with the package name. The inputs are empty, ASCII,
 * and text with accents, symbols, a newline and quotes.
 */
package cz.dortedex.jslib.crypt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class CryptTextTest {
    @Test
    public void decryptGivesBackWhatEncryptMade() {
        for (String s : new String[] {"", "heslo", "pä ss+&%\u20ac\n'\""}) {
            String stored = CryptText.encrypt("cz.dortedex.cofile", null, s);
            // The stored form has no line break even when the input contains one.
            assertFalse(stored.contains("\n"));
            assertNotEquals(s, stored);
            assertEquals(s, CryptText.decrypt("cz.dortedex.cofile", null, stored));
        }
        // Nothing stored yet decrypts to an empty password.
        assertEquals("", CryptText.decrypt("cz.dortedex.cofile", null, ""));
        // Decrypting with a different key does not give the plain text back.
        assertNotEquals("secret", CryptText.decrypt("other", null, CryptText.encrypt("cz.dortedex.cofile", null, "secret")));
    }
}
