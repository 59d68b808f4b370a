/*
 * Decodes ASCIIHexDecode data, either as a stream through fillBuffer or all at once through
 * decode. Both pair hex digits into bytes, ignore other characters and stop at '>'.
 */
package com.solvalio.pdf.filters;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.support.CharUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ASCIIHexInputStream extends FilterStream
{
	private boolean eod;

	public ASCIIHexInputStream(InputStream in) {
		super(in);
	}

	@Override
	protected int fillBuffer(byte[] b) throws IOException {
		if (eod)
			return -1;
		int read = 1;
		int cnt = 0;
		// temp holds a high nibble while read is 0; read 1 means the next digit starts a new byte.
		int temp = 0;
		int bit = 0;
		// After a high nibble cnt is still below b.length, so the loop goes on to read its low
		// nibble.
		while ((bit != -1) && (cnt < b.length)) {
			bit = this.source.read();
			if (bit == '>') {
				// Only a pending high nibble is written; its low nibble is taken as 0.
				if (read == 0)
					b[cnt++] = (byte) temp;
				// Nothing after the end marker is data.
				eod = true;
				break;
			}
			if (CharUtils.isHexDigit(bit)) {
				if (read == 1) {
					temp = (CharUtils.hexValue(bit) << 4);
					read = 0;
				} else {
					temp += CharUtils.hexValue(bit);
					b[cnt++] = (byte) temp;
					temp = 0;
					read = 1;
				}
			}
		}
		return cnt;
	}

	/**
	 * Decodes a whole array at once: "4A 6>" gives the bytes 0x4A and 0x60, the space being
	 * skipped.
	 */
	public static byte[] decode(byte[] in) throws PDFException {
		int i = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Skip anything before the first hex digit, but not the end marker.
		while (i < in.length && !CharUtils.isHexDigit(in[i] & 0xff) && in[i] != '>')
			i++;

		int read = 1;
		int temp = 0;

		while (i < in.length) {
			int bit = in[i] & 0xff;

			if (bit == '>') {
				// Only a pending high nibble is written; its low nibble is taken as 0.
				if (read == 0)
					baos.write(temp);
				break;
			}

			if (CharUtils.isHexDigit(bit)) {
				if (read == 1) {
					temp = (CharUtils.hexValue(bit) << 4);
					read = 0;
				} else {
					temp += CharUtils.hexValue(bit);
					baos.write(temp);
					temp = 0;
					read = 1;
				}
			}

			i++;
		}

		return baos.toByteArray();
	}

}
