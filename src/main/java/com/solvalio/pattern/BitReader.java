/*
 * Reads n-bit fields, most significant bit first, through one bit cursor over a byte array; a null
 * array acts as empty, and align rounds the cursor up to a multiple of 8.
 */
package com.solvalio.pattern;

/**
 * Reads big-endian bit fields from the decoded data of a mesh shading. Bits past the end read as 0.
 */
public class BitReader {
	private byte[] data;
	private long bit;

	public BitReader(byte[] data) {
		this.data = data == null ? new byte[0] : data;
	}

	public long readBits(int n) {
		long value = 0;
		for (int i = 0; i < n; i++, bit++) {
			int pos = (int) (bit >> 3);
			// Bit 0 is the top bit of byte 0, so a cursor of 10 reads byte 1 shifted right by 5.
			int b = pos < data.length ? (data[pos] >> (7 - (int) (bit & 7))) & 1 : 0;
			value = (value << 1) | b;
		}
		return value;
	}

	/**
	 * The number of bits not read yet.
	 */
	public long remaining() {
		return Math.max(0, (long) data.length * 8 - bit);
	}

	/**
	 * Skips to the next byte boundary.
	 */
	public void align() {
		bit = (bit + 7) & ~7L;
	}
}
