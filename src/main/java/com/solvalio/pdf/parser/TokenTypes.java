/*
 * Classifies bytes for the tokenizer through a 256-entry table and skips white space and comments
 * between tokens.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.support.PeekableInputStream;

import java.io.IOException;

/**
 * The character classes of PDF syntax: 0 regular, 1 white space, 2 delimiter.
 */
public class TokenTypes {
	public static final int[] charTypes = new int[256];
	/**
	 * Another name for the same array, so a change made through either one is seen by both.
	 */
	public static final int[] CHAR_TYPES = charTypes;

	static {
		for (char c : new char[] { 0, '\t', '\n', '\f', '\r', ' ' })
			charTypes[c] = 1;
		for (char c : "()<>[]{}/%".toCharArray())
			charTypes[c] = 2;
	}

	public static boolean isWhitespace(int b) {
		return charTypes[b & 0xff] == 1;
	}

	public static boolean isTokenBoundary(int b) {
		return charTypes[b & 0xff] != 0;
	}

	/**
	 * Skips white space and comments and consumes the first character of the next token. Returns
	 * -1 at the end of the input and -2 at an end-of-file marker comment.
	 */
	public static int readType(PeekableInputStream in) throws IOException {
		while (true) {
			int ch = in.read();
			if (ch == -1)
				return -1;
			if (charTypes[ch] == 1)
				continue;
			if (ch != '%')
				return ch;
			// The leading % has already been consumed, so for the marker %%EOF the collected text
			// is %EOF.
			StringBuilder comment = new StringBuilder();
			// The line end is only peeked at, so it stays in the input for the next round, which
			// skips it as white space.
			while ((ch = in.peek()) != -1 && ch != '\r' && ch != '\n')
				comment.append((char) in.read());
			if (comment.toString().startsWith("%EOF"))
				return -2;
		}
	}
}
