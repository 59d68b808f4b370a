/*
 * Extends InputStream with a one-byte look-ahead that leaves the byte unread, and with a count of
 * the bytes consumed so far.
 */
package com.solvalio.pdf.support;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that can show the next byte without consuming it and tells how many bytes
 * were read.
 */
public abstract class PeekableInputStream extends InputStream {
	/**
	 * The next byte, or -1 at the end, left unread.
	 */
	public abstract int peek() throws IOException;

	public abstract long getPosition();
}
