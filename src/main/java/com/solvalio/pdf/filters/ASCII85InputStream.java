/*
 * Decodes ASCII85 data as a filter stream: fillBuffer asks decodeGroup for one group at a time,
 * and decodeGroup reads up to five digits from the source and writes their bytes. The eod flag,
 * set at '~' or at the end of the source, stops further groups.
 */
package com.solvalio.pdf.filters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes ASCII base-85 data (ASCII85Decode). Every 5 characters from '!' to 'u' give 4 bytes, a
 * 'z' at the start of a group gives 4 zero bytes, white space is skipped and "~>" (or the end of
 * the input) ends the data. A final group of n characters (2 to 4) gives n - 1 bytes.
 */
public class ASCII85InputStream extends FilterStream {
	private boolean eod;

	public ASCII85InputStream(InputStream in) {
		super(in);
	}

	/**
	 * Decodes the whole of data. The stream's own input is not used.
	 * @param data the encoded bytes
	 * @return the decoded bytes
	 * @throws IOException if the data holds a character that is not allowed
	 */
	public byte[] decode(byte[] data) throws IOException {
		// A fresh stream over data does the work, so this instance's own state is left alone.
		ASCII85InputStream in = new ASCII85InputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) != -1)
			out.write(chunk, 0, n);
		in.close();
		return out.toByteArray();
	}

	@Override
	protected int fillBuffer(byte[] b) throws IOException {
		int cnt = 0;
		// A group writes up to 4 bytes, so decoding stops once fewer than 4 bytes of room are
		// left.
		while (!eod && cnt + 4 <= b.length)
			cnt += decodeGroup(b, cnt);
		return cnt;
	}

	/**
	 * Decodes the next group into b at off.
	 * @return the number of bytes written
	 */
	private int decodeGroup(byte[] b, int off) throws IOException {
		long value = 0;
		int n = 0;
		while (n < 5) {
			int c = source.read();
			if (c == -1 || c == '~') {
				eod = true;
				break;
			}
			if (c == 'z' && n == 0) {
				// The caller's loop condition assures room for these 4 bytes.
				b[off] = b[off + 1] = b[off + 2] = b[off + 3] = 0;
				return 4;
			}
			if (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0)
				continue;
			// A 'z' inside a group lands here too, as it lies above 'u'.
			if (c < '!' || c > 'u')
				throw new IOException("Illegal character in ASCII85 data: " + c);
			// The digits form a base-85 number, first digit most significant: "!!!!#" gives 2,
			// that is, the bytes 00 00 00 02.
			value = value * 85 + (c - '!');
			n++;
		}
		// A lone final character carries no byte.
		if (n < 2)
			return 0;
		// A partial group is completed with the highest digit, 'u', and its extra bytes dropped.
		for (int i = n; i < 5; i++)
			value = value * 85 + 84;
		// Bytes are taken from the top of the 32-bit value: with 3 digits, the 2 bytes are bits
		// 31-24 and 23-16.
		for (int i = 0; i < n - 1; i++)
			b[off + i] = (byte) (value >>> (24 - 8 * i));
		return n - 1;
	}
}
