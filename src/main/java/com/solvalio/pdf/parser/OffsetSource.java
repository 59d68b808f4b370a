/*
 * Shifts every position by a fixed offset before passing the call on, so the content looks as if
 * it began at that offset.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.source.PDFContent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Content seen from an offset: position 0 is the given offset of the underlying content, as for
 * a file whose header is preceded by other bytes.
 */
public class OffsetSource implements PDFContent {
	private PDFContent content;
	private long offset;

	/**
	 * With offset 5, read(0) returns byte 5 of the underlying content.
	 */
	public OffsetSource(PDFContent content, int offset) {
		this.content = content;
		this.offset = offset;
	}

	public long length() throws IOException {
		// Bytes before the offset do not count: 105 bytes with offset 5 give a length of 100.
		return content.length() - offset;
	}

	public int read(long position) throws IOException {
		return content.read(position + offset);
	}

	public int read(long position, byte[] buffer, int start, int len) throws IOException {
		return content.read(position + offset, buffer, start, len);
	}

	public void setBytes(byte[] data, long position) throws IOException {
		content.setBytes(data, position + offset);
	}

	public void append(byte[] data) throws IOException {
		// Appending goes to the end whatever the offset is, so no shift is needed.
		content.append(data);
	}

	public void writeContents(OutputStream out) throws IOException {
		// content.length() is already an underlying position, so only start is shifted, and the
		// bytes before the offset are left out.
		content.writeContents(out, offset, content.length());
	}

	public void writeContents(OutputStream out, long start, long end) throws IOException {
		content.writeContents(out, start + offset, end + offset);
	}

	public void close() {
		content.close();
	}
}
