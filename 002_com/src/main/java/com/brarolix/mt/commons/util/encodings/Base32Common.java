package com.brarolix.mt.commons.util.encodings;

/**
 * Base32 without padding over a caller's 32-character alphabet: each character carries 5 bits,
 * most significant first; the last character is filled up with zero bits.
 */
public class Base32Common {
	/**
	 * The lookup tables start at '0'.
	 */
	private static final char LOOKUP_START = '0';
	private static final int NOT_IN_ALPHABET = 255;

	private static final Base32Common INSTANCE = new Base32Common();

	public static Base32Common getInstance() {
		return INSTANCE;
	}

	public String encode(final byte[] input, final String alphabet) {
		final StringBuilder sb = new StringBuilder((input.length * 8 + 4) / 5);
		int buffer = 0;
		int bits = 0;
		for (byte b : input) {
			buffer = (buffer << 8) | (b & 0xFF);
			bits += 8;
			while (bits >= 5) {
				bits -= 5;
				sb.append(alphabet.charAt((buffer >> bits) & 0x1F));
			}
		}
		if (bits > 0) {
			sb.append(alphabet.charAt((buffer << (5 - bits)) & 0x1F));
		}
		return sb.toString();
	}

	/**
	 * @param lookup the 5-bit value of each character from '0' on; 255 for characters not in the
	 *            alphabet
	 * @throws IllegalArgumentException for a character that is not in the alphabet
	 */
	public byte[] decode(final String input, final int[] lookup) {
		final byte[] bytes = new byte[input.length() * 5 / 8];
		int buffer = 0;
		int bits = 0;
		int offset = 0;
		for (int i = 0; i < input.length(); i++) {
			final int index = input.charAt(i) - LOOKUP_START;
			final int value = index >= 0 && index < lookup.length ? lookup[index] : NOT_IN_ALPHABET;
			if (value == NOT_IN_ALPHABET) {
				throw new IllegalArgumentException("Invalid character '" + input.charAt(i) + "' at " + i + " in " + input);
			}
			buffer = (buffer << 5) | value;
			bits += 5;
			if (bits >= 8) {
				bits -= 8;
				bytes[offset++] = (byte) (buffer >> bits);
			}
		}
		return bytes;
	}
}
