/*
 * Adds PDF token character classes to a peekable buffered stream, with a helper that skips the
 * white space and comments between tokens.
 */
package com.solvalio.pdf.support;

import com.solvalio.pdf.parser.TokenTypes;

import java.io.IOException;
import java.io.InputStream;

/**
 * A peekable stream for reading PDF syntax, with the character classes of TokenTypes.
 */
public class PdfLexer extends BufferedPeekableInputStream {
	public static final int[] charTypes = TokenTypes.charTypes;

	public PdfLexer(InputStream in) {
		super(in);
	}

	/**
	 * Skips white space and comments and returns the next character, consumed, or -1 at the end.
	 */
	public static int readNonWhitespace(PeekableInputStream in) throws IOException {
		while (true) {
			int ch = in.read();
			// Treats class 1 as white space. The array index assumes read returns -1 or a byte
			// value 0 to 255.
			if (ch == -1 || charTypes[ch] != 1 && ch != '%')
				return ch;
			if (ch == '%')
				while ((ch = in.peek()) != -1 && ch != '\r' && ch != '\n')
					in.read();
		}
	}
}
