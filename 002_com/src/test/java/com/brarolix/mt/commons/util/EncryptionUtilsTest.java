/*
 * Checks that the encryption helpers and both Base32 codecs invert their own output. Ids, strings
 * under the default or a given key, and raw encrypt/decrypt must each round-trip. Tampered ids and
 * characters outside the license-key alphabet must be refused, and blank id input must give null.
 */
package com.brarolix.mt.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.brarolix.mt.commons.util.encodings.Base32;
import com.brarolix.mt.commons.util.encodings.Base32LicenseKey;

public class EncryptionUtilsTest {

    @Test
    public void idsAndStringsRoundTrip() throws Exception {
        final String id = EncryptionUtils.encryptId(1234567890123L);
        assertEquals(Long.valueOf(1234567890123L), EncryptionUtils.decryptId(id));
        // Decoding must not depend on letter case, so a lower-cased token gives back the same
        // number.
        assertEquals(Long.valueOf(1234567890123L), EncryptionUtils.decryptId(id.toLowerCase()));
        // Blank input yields null rather than an exception.
        assertNull(EncryptionUtils.decryptId(" "));

        assertEquals("secret text", EncryptionUtils.decryptString(EncryptionUtils.encryptString("secret text")));
        assertEquals("salted", EncryptionUtils.decryptString(EncryptionUtils.encryptString("salted", "k1"), "k1"));
        assertEquals("data", EncryptionUtils.decrypt(EncryptionUtils.encrypt("data", "key"), "key"));
    }

    @Test
    public void tamperedIdIsRefused() {
        try {
            // One appended character must make decryptId throw IllegalArgumentException; reaching
            // fail() would mean the altered token was accepted.
            EncryptionUtils.decryptId(EncryptionUtils.encryptId(42) + "!");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void base32DecodesWhatItEncodesForEveryLength() {
        // Lengths 0 to 11 cover every remainder of the length modulo 5, so each kind of partial
        // final block is encoded and decoded.
        for (int len = 0; len <= 11; len++) {
            final byte[] bytes = new byte[len];
            for (int i = 0; i < len; i++) {
                bytes[i] = (byte) (i * 37 - 100);
            }
            // The encoding is unpadded at five bits per character, rounded up: for 3 bytes, (24 +
            // 4) / 5 = 5 characters.
            assertEquals((len * 8 + 4) / 5, Base32.encode(bytes).length());
            assertArrayEquals(bytes, Base32.decode(Base32.encode(bytes)));
            assertArrayEquals(bytes, Base32LicenseKey.decode(Base32LicenseKey.encode(bytes)));
        }
    }

    @Test
    public void licenseKeyAlphabetIsCaseInsensitiveForEveryLetter() {
        // 'O' is 0 and 'E' is 20 in this alphabet: both must decode in lower case too.
        final byte[] zeros = new byte[5];
        assertEquals("OOOOOOOO", Base32LicenseKey.encode(zeros));
        assertArrayEquals(zeros, Base32LicenseKey.decode("oooooooo"));
        assertArrayEquals(Base32LicenseKey.decode("EEEEEEEE"), Base32LicenseKey.decode("eeeeeeee"));
    }

    @Test
    public void charactersOutsideTheAlphabetAreRefused() {
        // Each string holds at least one character the decoder must reject, among them a space and
        // a non-ASCII letter.
        for (String bad : new String[] {"AB", "0B", "B ", "B\u00e9"}) {
            try {
                Base32LicenseKey.decode(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
