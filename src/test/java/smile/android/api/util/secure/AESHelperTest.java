/*
 * Checks that AESHelper.encrypt gives the same output for the same seed and text, different output
 * for another seed, and that decrypt restores the text, including non-ASCII text.
 */
package smile.android.api.util.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class AESHelperTest {

    /** ClientSettings stores keys and values encrypted with the device seed and finds them again. */
    @Test
    public void encryptsTheSameWayEachTimeAndDecryptsBack() throws Exception {
        String stored = AESHelper.encrypt("a1b2c3d4e5f60718", "keyAddress");
        // Equal output for equal input is what lets an encrypted key be computed again and matched
        // against stored entries.
        assertEquals(stored, AESHelper.encrypt("a1b2c3d4e5f60718", "keyAddress"));
        assertNotEquals(stored, AESHelper.encrypt("another-device", "keyAddress"));
        assertEquals("keyAddress", AESHelper.decrypt("a1b2c3d4e5f60718", stored));
        // The Cyrillic text and the check mark show that characters outside ASCII survive the
        // round trip.
        assertEquals("пароль ✓", AESHelper.decrypt("s", AESHelper.encrypt("s", "пароль ✓")));
    }
}
