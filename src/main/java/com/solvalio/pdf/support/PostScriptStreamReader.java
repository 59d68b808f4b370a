/*
 * Wraps an InputStream for the PostScript tokenizer, turning read errors into PDFException and
 * allowing one byte to be put back.
 */
package com.solvalio.pdf.support;

import com.solvalio.pdf.PDFException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the characters of a PostScript calculator stream with one character of push-back.
 */
public class PostScriptStreamReader {
	private InputStream in;
	/**
	 * -2 marks an empty push-back slot; it cannot clash with a byte or with -1, so the end of the
	 * stream can itself be pushed back.
	 */
	private int pushed = -2;

	public PostScriptStreamReader(InputStream in) {
		this.in = in;
	}

	/**
	 * The next byte (0-255), or -1 at the end of the stream.
	 */
	public int read() throws PDFException {
		if (pushed != -2) {
			int c = pushed;
			pushed = -2;
			return c;
		}
		try {
			// A null stream reads as empty.
			return in == null ? -1 : in.read();
		} catch (IOException e) {
			throw new PDFException("Error reading PostScript function.", e); //$NON-NLS-1$
		}
	}

	public void unread(int c) {
		pushed = c;
	}
}
