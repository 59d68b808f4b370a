/*
 * Passes bytes through to the wrapped stream and counts every byte written, so getPosition gives
 * the offset of the next byte. All string writers turn one char into one byte.
 */
package com.solvalio.pdf.support;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that counts the bytes written, so cross reference offsets can be taken.
 */
public class PdfOutputStream extends FilterOutputStream {
	private long position;

	public PdfOutputStream(OutputStream out) {
		super(out);
	}

	public long getPosition() {
		return position;
	}

	@Override
	public void write(int b) throws IOException {
		// Goes straight to out so each byte is counted exactly once.
		out.write(b);
		position++;
	}

	@Override
	public void write(byte[] b) throws IOException {
		// Sent through the three-argument write so the count is updated in one place.
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Overridden so a block goes to out in one call instead of FilterOutputStream's
		// byte-by-byte loop; position grows by len.
		out.write(b, off, len);
		position += len;
	}

	/**
	 * Writes each character as one byte.
	 */
	public void writeString(String s) throws IOException {
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) s.charAt(i);
		write(b);
	}

	/**
	 * write, writeText and writeToken all produce the same bytes as writeString.
	 */
	public void write(String s) throws IOException {
		writeString(s);
	}

	public void writeText(String s) throws IOException {
		writeString(s);
	}

	public void writeToken(String s) throws IOException {
		writeString(s);
	}
}
