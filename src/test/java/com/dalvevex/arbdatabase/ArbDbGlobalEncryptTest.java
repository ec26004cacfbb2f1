/*
 * Checks the password round trip. encrypt must change the text and give the same output each time
 * for the same input. decrypt must return the original, including quotes and Arabic letters, and
 * text that encrypt did not produce decrypts to an empty string.
 */
package com.dalvevex.arbdatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArbDbGlobalEncryptTest {

    @Test
    public void storedPasswordDecryptsToItself() {
        String password = "p@ss'word كلمة";
        String stored = ArbDbGlobal.encrypt(password);

        assertNotEquals(password, stored);
        assertEquals(stored, ArbDbGlobal.encrypt(password));
        assertEquals(password, ArbDbGlobal.decrypt(stored));
        assertEquals("", ArbDbGlobal.decrypt("not encrypted"));
    }
}
