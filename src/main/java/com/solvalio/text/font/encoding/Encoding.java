/*
 * Subclasses supply toUnicode, glyphName and indexOf, and this class builds the byte and text
 * conversions on top of them. Wider encodings override bytesPerCode, which both toCodes(byte[])
 * and toBytes then follow.
 */
package com.solvalio.text.font.encoding;

/**
 * Maps the character codes of a font to glyph names and Unicode text, and Unicode text back to
 * codes. Codes are one byte unless bytesPerCode says otherwise.
 */
public abstract class Encoding implements Cloneable {

	/**
	 * The named simple encodings (StandardEncoding, WinAnsiEncoding, MacRomanEncoding,
	 * PDFDocEncoding, Symbol, ZapfDingbats); null for other names.
	 */
	public static Encoding forName(String name) {
		return BuiltInEncoding.forName(name);
	}

	/**
	 * The text of a code, or null when the encoding does not know it.
	 */
	public abstract String toUnicode(int code);

	/**
	 * The glyph name of a code, or null.
	 */
	public abstract String glyphName(int code);

	/**
	 * The code of a Unicode character, or -1 when it has none.
	 */
	public abstract int indexOf(char ch);

	public int bytesPerCode() {
		return 1;
	}

	public CodeSequence toCodes(byte[] bytes) {
		int n = bytesPerCode();
		// Trailing bytes that do not fill a whole code are dropped: 5 bytes at 2 per code give 2
		// codes.
		int[] codes = new int[bytes.length / n];
		for (int i = 0; i < codes.length; i++) {
			int code = 0;
			for (int j = 0; j < n; j++) {
				// Big-endian: bytes 0x30 0x42 give code 0x3042, and the mask keeps sign extension
				// from making codes negative.
				code = (code << 8) | (bytes[i * n + j] & 0xff);
			}
			codes[i] = code;
		}
		return new CodeSequence(this, codes);
	}

	/**
	 * The codes of a Unicode text; a character without a code gives -1.
	 */
	public CodeSequence toCodes(String text) {
		int[] codes = new int[text.length()];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = indexOf(text.charAt(i));
		}
		return new CodeSequence(this, codes);
	}

	public CodeSequence toCodes(char[] text) {
		return toCodes(new String(text));
	}

	/**
	 * Encodes a Unicode text. With decompose, a character the encoding cannot represent makes the
	 * result null; without it, such a character is written as the code of a space (or 0).
	 */
	public byte[] encode(String text, boolean decompose) {
		CodeSequence codes = toCodes(text);
		for (int i = 0; i < codes.size(); i++) {
			if (codes.getCode(i) < 0) {
				if (decompose) {
					return null;
				}
				// The replacement is the space code, or 0 when indexOf finds no space and returns
				// -1.
				codes.setCode(i, Math.max(indexOf(' '), 0));
			}
		}
		return codes.toBytes(false);
	}

	public boolean isSpace(int code) {
		// Multi-byte encodings have no fixed space code, so they compare the decoded text instead.
		return bytesPerCode() == 1 ? code == 32 : " ".equals(toUnicode(code));
	}

	@Override
	public Encoding clone() {
		try {
			// Object.clone makes a shallow copy, so tables held by a subclass are shared with the
			// clone.
			return (Encoding) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
