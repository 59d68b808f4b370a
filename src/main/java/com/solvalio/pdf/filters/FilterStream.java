/*
 * Turns a decoder that produces its output in pieces into an ordinary InputStream. The private
 * fill method calls the subclass's fillBuffer only when the unread window between pos and count in
 * buffer is empty. Both read methods and available serve bytes from that window. Once fillBuffer
 * reports 0 or less, eof stays set and fillBuffer is not called again.
 */
package com.solvalio.pdf.filters;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the decoding streams. A subclass decodes from {@link #source} in pieces: each call of
 * {@link #fillBuffer(byte[])} puts the next decoded bytes into the given array.
 */
public abstract class FilterStream extends InputStream {
	/**
	 * The encoded input.
	 */
	protected InputStream source;

	/**
	 * The array handed to fillBuffer. A subclass may replace it, for instance to decode one row at
	 * a time.
	 */
	protected byte[] buffer = new byte[4096];

	/**
	 * pos and count bound the unread decoded bytes in buffer; eof latches on the first end report
	 * so later reads return at once.
	 */
	private int pos;
	private int count;
	private boolean eof;

	protected FilterStream(InputStream in) {
		source = in;
	}

	/**
	 * Decodes the next piece of data into b.
	 * @param b the array to fill, from index 0
	 * @return the number of bytes put into b; 0 or -1 at the end of the data
	 * @throws IOException if the data cannot be read or decoded
	 */
	protected abstract int fillBuffer(byte[] b) throws IOException;

	private boolean fill() throws IOException {
		while (pos >= count) {
			if (eof)
				return false;
			int n = fillBuffer(buffer);
			// A return of 0 counts as the end just like -1, so a subclass must not return 0 while
			// more data may follow.
			if (n <= 0) {
				eof = true;
				return false;
			}
			pos = 0;
			count = n;
		}
		return true;
	}

	@Override
	public int read() throws IOException {
		if (!fill())
			return -1;
		// Masks to 0..255 so that a 0xFF byte is not mistaken for the end marker -1.
		return buffer[pos++] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		int done = 0;
		while (done < len && fill()) {
			int n = Math.min(len - done, count - pos);
			System.arraycopy(buffer, pos, b, off + done, n);
			pos += n;
			done += n;
		}
		// Gives -1 only when nothing at all was copied; when the data ends partway through a
		// request, the partial count is returned.
		return done == 0 ? -1 : done;
	}

	@Override
	public int available() {
		// Counts only the decoded bytes already in buffer, not what the source may still yield.
		return count - pos;
	}

	@Override
	public void close() throws IOException {
		if (source != null)
			source.close();
	}
}
