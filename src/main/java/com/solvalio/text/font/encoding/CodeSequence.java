/*
 * Holds decoded character codes together with the encoding they came from, so each code can become
 * text, a char array or big-endian bytes again. Encoding.encode rewrites unmappable codes in place
 * through setCode before calling toBytes.
 */
package com.solvalio.text.font.encoding;

/**
 * The character codes of a string in a font, with their Unicode text through the font's encoding.
 * The boolean arguments ask for the codes in reverse order.
 */
public class CodeSequence {
	private final Encoding encoding;
	/**
	 * Not copied: the caller's array and setCode write to the same storage.
	 */
	private final int[] codes;

	public CodeSequence(Encoding encoding, int[] codes) {
		this.encoding = encoding;
		this.codes = codes;
	}

	public int size() {
		return codes.length;
	}

	public int getCode(int i) {
		return codes[i];
	}

	void setCode(int i, int code) {
		codes[i] = code;
	}

	/**
	 * The text of code i: its Unicode mapping, or the code itself as a character.
	 */
	public String getText(int i) {
		String s = encoding.toUnicode(codes[i]);
		// A code the encoding cannot map falls back to its low 16 bits as a char, e.g. 0x41 gives
		// "A".
		return s != null ? s : String.valueOf((char) codes[i]);
	}

	/**
	 * One Unicode character per code.
	 */
	public char[] getChars(boolean reverse) {
		char[] chars = new char[codes.length];
		for (int i = 0; i < chars.length; i++) {
			// Only the first char of each code's text is kept, so a text such as "ffi" gives 'f'
			// and a surrogate pair keeps only its high half.
			chars[reverse ? chars.length - 1 - i : i] = getText(i).charAt(0);
		}
		return chars;
	}

	/**
	 * The codes as characters.
	 */
	public char[] getGlyphs(boolean reverse) {
		char[] chars = new char[codes.length];
		for (int i = 0; i < chars.length; i++) {
			chars[reverse ? chars.length - 1 - i : i] = (char) codes[i];
		}
		return chars;
	}

	public String getText() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < codes.length; i++) {
			sb.append(getText(i));
		}
		return sb.toString();
	}

	/**
	 * True when the first code is a space.
	 */
	public boolean isSpace() {
		return codes.length > 0 && encoding.isSpace(codes[0]);
	}

	/**
	 * The codes as bytes, bytesPerCode bytes each, high byte first.
	 */
	public byte[] toBytes(boolean reverse) {
		int n = encoding.bytesPerCode();
		byte[] bytes = new byte[codes.length * n];
		for (int i = 0; i < codes.length; i++) {
			int at = (reverse ? codes.length - 1 - i : i) * n;
			for (int j = 0; j < n; j++) {
				// With n = 2 and code 0x3042 the bytes are 0x30 then 0x42; bits above the n bytes
				// are dropped.
				bytes[at + j] = (byte) (codes[i] >> (8 * (n - 1 - j)));
			}
		}
		return bytes;
	}
}
