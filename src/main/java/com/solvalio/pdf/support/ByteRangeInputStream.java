/*
 * Streams the bytes of an array between a start and an end index; setRange can reset them to read
 * another part.
 */
package com.solvalio.pdf.support;

import java.io.InputStream;

/**
 * Reads a range of a byte array.
 */
public class ByteRangeInputStream extends InputStream {
	private byte[] data;
	private int pos;
	private int end;

	public ByteRangeInputStream(byte[] data) {
		this.data = data;
		this.end = data.length;
	}

	/**
	 * Limits reading to the bytes from start up to, not including, end.
	 */
	public void setRange(int start, int end) {
		this.pos = start;
		// An end past the array is cut to its length.
		this.end = Math.min(end, data.length);
	}

	@Override
	public int read() {
		// Masked to 0 to 255, so a byte of -1 is not taken for the end of the stream.
		return pos < end ? data[pos++] & 0xff : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (pos >= end)
			return -1;
		int n = Math.min(len, end - pos);
		System.arraycopy(data, pos, b, off, n);
		pos += n;
		return n;
	}
}
