package com.brarolix.mt.commons.util.encodings;

/**
 * Utility for Base32 encoding/decoding of License Keys.
 * 
 */
public class Base32LicenseKey {
	/**
	 * Encoding alphabet; the index of a character is its 5-bit value.
	 */
	private static final String base32Chars = "OBCD1FGH8JKLMN9PQRSTEVWXYZ234567";
		

	/**
	 * Maps characters 0x30-0x7F to their 5-bit value; 255 marks a character that is not part of the alphabet.
	 */
	private static final int[] base32Lookup = {
		255, 										// 0 (0x30)
		4, 											// 1 (0x31)
		26, 										// 2 (0x32)
		27, 										// 3 (0x33)
		28, 										// 4 (0x34)
		29, 										// 5 (0x35)
		30, 										// 6 (0x36)
		31, 										// 7 (0x37)
		8, 											// 8 (0x38)
		14, 										// 9 (0x39)
		255, 										// : (0x3A)
		255, 										// ; (0x3B)
		255,		 								// < (0x3C)
		255, 										// = (0x3D)
		255, 										// > (0x3E)
		255,										// ? (0x3F)
		255,										// @ (0x40)
		255,										// A (0x41)
		1,											// B (0x42)
		2,											// C (0x43)
		3,											// D (0x44)
		20, 										// E (0x45)
		5,											// F (0x46)
		6,											// G (0x47)
		7,											// H (0x48)
		255,										// I (0x49)
		9,											// J (0x4A)
		10, 										// K (0x4B)
		11,											// L (0x4C)
		12,											// M (0x4D)
		13,											// N (0x4E)
		0,											// O (0x4F)
		15,											// P (0x50)
		16, 										// Q (0x51)
		17,											// R (0x52)
		18,											// S (0x53)
		19,											// T (0x54)
		255,										// U (0x55)
		21, 										// V (0x56)
		22, 										// W (0x57)
		23, 										// X (0x58)
		24,											// Y (0x59)
		25, 										// Z (0x5A)
		255, 255, 255, 255, 255, 255, 				//    [\]^_`
		255,										// a (0x61)
		1,											// b (0x62)
		2,											// c (0x63)
		3,											// d (0x64)
		20,											// e (0x65)
		5,											// f (0x66)
		6,											// g (0x67)
		7,											// h (0x68)
		255,										// i (0x69)
		9,											// j (0x6A)
		10, 										// k (0x6B)
		11,											// l (0x6C)
		12,											// m (0x6D)
		13,											// n (0x6E)
		0,											// o (0x6F)
		15, 										// p (0x70)
		16, 										// q (0x71)
		17, 										// r (0x72)
		18, 										// s (0x73)
		19,											// t (0x74)
		255,										// u (0x75)
		21,											// v (0x76)
		22,											// w (0x77)
		23,											// x (0x78)
		24,											// y (0x79)
		25, 										// z (0x7A)
		255, 255, 255, 255, 255 					//    {|}~DEL
	};
	
	/**
	 * Encode bytes into Base32.
	 * 
	 * @param input
	 * @return Base32-encoded string
	 */
	public static String encode(byte[] input) {
		// This alphabet differs from Base32 only at index 0 ('O' instead of '0') and index 20 ('E'
		// instead of '@'). Each class's lookup marks the other's characters at those indexes as
		// 255.
		return Base32Common.getInstance().encode(input, base32Chars);
	}
	
	
	/**
	 * Decode a Base32-encoded string (upper, lower or mixed case).
	 * 
	 * @param input
	 * @return decoded bytes
	 */ 
	public static byte[] decode(String input) {
		// The lookup must mirror base32Chars: 'O' (0x4F) maps to 0 and 'E' (0x45) maps to 20,
		// while '0' and '@' map to 255.
		return Base32Common.getInstance().decode(input,base32Lookup);
	}
}
