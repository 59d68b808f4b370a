/*
 * Holds the content in one growable byte array with a separate logical length, so reads, in-place
 * writes and appends all work in memory and close has nothing to release.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.source.PDFContent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * PDF content held in memory.
 */
public class ByteArrayContent implements PDFContent {
	private byte[] data;
	private int length;

	public ByteArrayContent(byte[] data) {
		// The array is kept, not copied, so writes that fit also change the caller's array.
		this.data = data;
		this.length = data.length;
	}

	public long length() {
		return length;
	}

	public int read(long position) {
		// Bytes come back as 0 to 255; any position outside the content gives -1.
		return position >= 0 && position < length ? data[(int) position] & 0xff : -1;
	}

	public int read(long position, byte[] buffer, int start, int len) {
		if (position >= length)
			return -1;
		// Near the end fewer bytes are returned: asking for 10 at position length minus 4 gives 4.
		int n = (int) Math.min(len, length - position);
		System.arraycopy(data, (int) position, buffer, start, n);
		return n;
	}

	public void setBytes(byte[] bytes, long position) {
		ensure((int) position + bytes.length);
		System.arraycopy(bytes, 0, data, (int) position, bytes.length);
		// Writing past the length extends it, and any gap left before the new bytes holds zeros.
		length = Math.max(length, (int) position + bytes.length);
	}

	public void append(byte[] bytes) {
		setBytes(bytes, length);
	}

	private void ensure(int size) {
		if (size > data.length) {
			// Grows to at least double the size: a 10-byte array that needs 12 becomes 20 bytes.
			byte[] grown = new byte[Math.max(size, data.length * 2)];
			System.arraycopy(data, 0, grown, 0, length);
			data = grown;
		}
	}

	public void writeContents(OutputStream out) throws IOException {
		out.write(data, 0, length);
	}

	public void writeContents(OutputStream out, long start, long end) throws IOException {
		out.write(data, (int) start, (int) (Math.min(end, length) - start));
	}

	public void close() {
	}
}
