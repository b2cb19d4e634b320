/*
 * Checks that Base64Codec encodes and decodes each padding case, and that its decoder throws
 * IllegalArgumentException on malformed text.
 */
package com.util.codec.base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class Base64CodecTest {

    @Test
    public void roundTripsEachPaddingCase() {
        // The bytes include 0xff, 0x00, 0x80 and 0x7f, so the round trip also covers values whose
        // sign bit is set.
        byte[] bytes = {(byte) 0xff, 0x00, (byte) 0x80, 0x7f, 0x41};
        // Lengths 3, 4 and 5 leave no, two and one '='.
        String[] expected = {"/wCA", "/wCAfw==", "/wCAf0E="};
        // Each pass encodes the first length bytes, compares the text with the expected entry, and
        // checks that decoding that text gives the same bytes back.
        for (int length = 3; length <= 5; length++) {
            byte[] in = java.util.Arrays.copyOf(bytes, length);
            String encoded = new String(Base64Codec.encode(in));
            assertEquals(expected[length - 3], encoded);
            assertArrayEquals(in, Base64Codec.decode(encoded));
        }
        assertEquals("AB", Base64Codec.decodeToString("QUI="));
    }

    @Test
    public void rejectsBadInput() {
        // These three inputs are, in order, text three characters long with no padding, a
        // character outside the alphabet, and a character that is not ASCII.
        assertThrows(IllegalArgumentException.class, () -> Base64Codec.decode("QUI"));
        assertThrows(IllegalArgumentException.class, () -> Base64Codec.decode("QU*="));
        assertThrows(IllegalArgumentException.class, () -> Base64Codec.decode("QUé="));
    }
}
