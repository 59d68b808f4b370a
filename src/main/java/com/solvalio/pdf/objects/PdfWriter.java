/*
 * Accumulates PDF syntax as bytes in an in-memory buffer; toBytes returns a copy of every byte
 * written so far.
 */
package com.solvalio.pdf.objects;

import java.io.ByteArrayOutputStream;

/**
 * Collects the PDF syntax of objects as bytes.
 */
public class PdfWriter {
	protected ByteArrayOutputStream out = new ByteArrayOutputStream();

	public void writeByte(int b) {
		out.write(b);
	}

	/**
	 * Writes each character as one byte.
	 */
	public void writeString(String s) {
		// Only the low eight bits of each char are kept, so U+00E9 becomes the single byte 0xE9.
		for (int i = 0; i < s.length(); i++)
			out.write(s.charAt(i));
	}

	public void write(String s) {
		writeString(s);
	}

	public void write(byte[] data) {
		out.write(data, 0, data.length);
	}

	public byte[] toBytes() {
		return out.toByteArray();
	}
}
