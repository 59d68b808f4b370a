/*
 * Gives bit-level access to a byte array that it keeps rather than copies, so writes change the
 * caller's array.
 */
package com.solvalio.pdf.filters;

/**
 * Reads and writes values of up to 32 bits at any bit position of a byte array, most significant
 * bit first. Bits past the end of the array read as 0, and writes there are dropped.
 */
class BitReader {
	private final byte[] data;

	BitReader(byte[] data) {
		this.data = data;
	}

	int readBits(int bitPos, int count) {
		int value = 0;
		for (int i = 0; i < count; i++) {
			int p = bitPos + i;
			int bit = (p >> 3) < data.length ? (data[p >> 3] >> (7 - (p & 7))) & 1 : 0;
			// For example, readBits(4, 8) on the bytes AB CD gives 0xBC.
			value = (value << 1) | bit;
		}
		return value;
	}

	/**
	 * Writes the low count bits of value; higher bits are dropped.
	 */
	void writeBits(int bitPos, int count, int value) {
		for (int i = 0; i < count; i++) {
			int p = bitPos + i;
			if ((p >> 3) >= data.length)
				return;
			int mask = 1 << (7 - (p & 7));
			// Bit count-1-i of value goes to position bitPos+i, so the high bit of the field comes
			// first.
			if (((value >> (count - 1 - i)) & 1) != 0)
				data[p >> 3] |= mask;
			else
				data[p >> 3] &= ~mask;
		}
	}
}
