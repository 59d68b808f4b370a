/*
 * One covered span of a signed file, with a helper that keeps only the covered bytes of a buffer.
 */
package com.solvalio.pdf.security;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * One part of a file that a signature covers: length bytes from offset.
 */
public class ByteRange {
	private long offset;
	private long length;

	public ByteRange(long offset, long length) {
		this.offset = offset;
		this.length = length;
	}

	public long getOffset() {
		return offset;
	}

	public long getLength() {
		return length;
	}

	public long getEnd() {
		return offset + length;
	}

	/**
	 * Writes out the bytes of data, read at the given position of the file, that lie in the
	 * ranges.
	 */
	public static void copy(Vector<ByteRange> ranges, byte[] data, long position, int length, OutputStream out) throws IOException {
		for (int i = 0; i < ranges.size(); i++) {
			ByteRange r = ranges.get(i);
			// Writes the overlap of the buffer with each range, in range order: ranges [0,100) and
			// [200,300) with 150 bytes at position 90 write buffer bytes 0 to 9, then 110 to 149.
			long from = Math.max(position, r.offset);
			long to = Math.min(position + length, r.getEnd());
			if (from < to)
				out.write(data, (int) (from - position), (int) (to - from));
		}
	}
}
