/*
 * Parsing runs inside the base constructor. While parse executes, field initialisers and
 * constructor bodies of subclasses have not run yet, so parse cannot rely on them. The static
 * helpers turn CMap byte strings into numeric codes and UTF-16 text.
 */
package com.solvalio.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfByteString;

import java.io.InputStream;

/**
 * Base of the CMap parsers: the constructor parses the CMap data through parse.
 */
public abstract class CMapBase {
	protected String cmapName;

	protected CMapBase(InputStream in) throws PDFException {
		parse(in, false);
	}

	protected abstract void parse(InputStream inStream, boolean singleByte) throws PDFException;

	public String getName() {
		return cmapName;
	}

	/**
	 * The code of a string of code bytes, high byte first.
	 */
	protected static long toCode(PdfByteString str) {
		long code = 0;
		for (byte b : str.getBytes()) {
			// Example: bytes 01 20 give 0x0120 = 288. With more than eight bytes, the first ones
			// are shifted out of the long.
			code = code << 8 | (b & 0xff);
		}
		return code;
	}

	/**
	 * The text of a destination string: UTF-16BE; a single byte stands for itself.
	 */
	protected static char[] toChars(PdfByteString str) {
		byte[] b = str.getBytes();
		// An odd length cannot be UTF-16, so the string's own chars are used.
		if (b.length % 2 != 0) {
			return str.getChars();
		}
		char[] chars = new char[b.length / 2];
		for (int i = 0; i < chars.length; i++) {
			// Example: bytes 00 41 00 42 give "AB".
			chars[i] = (char) ((b[2 * i] & 0xff) << 8 | (b[2 * i + 1] & 0xff));
		}
		return chars;
	}
}
