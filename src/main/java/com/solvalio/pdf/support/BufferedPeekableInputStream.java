/*
 * Adds one byte of look-ahead and a count of consumed bytes to any input stream.
 */
package com.solvalio.pdf.support;

import java.io.IOException;
import java.io.InputStream;

/**
 * A peekable stream over any input stream.
 */
public class BufferedPeekableInputStream extends PeekableInputStream {
	private InputStream in;
	/**
	 * -2 marks an empty look-ahead, since read() uses -1 for the end and 0 to 255 for bytes.
	 */
	private int next = -2;
	private long position;

	public BufferedPeekableInputStream(InputStream in) {
		this.in = in;
	}

	@Override
	public int peek() throws IOException {
		if (next == -2)
			next = in.read();
		return next;
	}

	@Override
	public int read() throws IOException {
		int b = peek();
		// The end of the stream stays in the look-ahead and is not counted in position.
		if (b != -1) {
			next = -2;
			position++;
		}
		return b;
	}

	@Override
	public long getPosition() {
		return position;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
