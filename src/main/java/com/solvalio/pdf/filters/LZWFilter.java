/*
 * Decodes LZW data as a FilterStream. readCode pulls variable-width codes (9 to 12 bits, most
 * significant bit first) from source. decodeNext turns one code into its string in outBuffer and
 * extends the table. fillBuffer hands that string out, keeping any part that does not fit in b as
 * a pending tail for the next call. The static decode adds a PredictorStream when the parameters
 * ask for one.
 */
package com.solvalio.pdf.filters;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.support.CharUtils;

import java.io.IOException;
import java.io.InputStream;

public class LZWFilter extends FilterStream {
	/**
	 * Decoder table.
	 */
	private LzwEntry table[] = new LzwEntry[4096 + 1];
	/**
	 * Added to nextCode when deciding a width change: with 1 the codes widen one table entry
	 * earlier than with 0.
	 */
	private int earlyChange;
	/**
	 * bitCount is how many unread bits sit in the low end of bitBuffer, nextCode is the next free
	 * table slot, and codeSize is the current code width.
	 */
	private int bitCount, nextCode, codeSize;
	/**
	 * prevCode becomes the prefix of the next table entry; firstByte is the first byte of the
	 * string last emitted.
	 */
	private int prevCode, firstByte;
	/**
	 * True until the first code after a reset, which has no previous string to extend.
	 */
	private boolean justCleared;
	private int bitBuffer;

	/**
	 * Buffer for holding read data.
	 */
	private byte outBuffer[] = new byte[4096 + 1];
	/**
	 * The length of the string in outBuffer; it is kept between codes because the case where the
	 * code equals nextCode extends the previous string in place.
	 */
	private int outLength;
	/**
	 * The part of outBuffer still owed to the caller when b was shorter than the decoded string.
	 */
	private int pendingOffset = -1;
	private int pendingCount = 0;
	private boolean eof = false;

	private LZWFilter(InputStream in, PdfDictionary params) throws PDFException {
		super(in);

		// Every slot gets an entry object once; resetTable only moves nextCode back, so old
		// entries are overwritten as codes are reused.
		for (int i = 0; i < table.length; i++)
			table[i] = new LzwEntry();

		// Early Change on by default
		earlyChange = 1;
		if (params != null && params.get("EarlyChange") != null)
			earlyChange = CharUtils.toInt(params.get("EarlyChange"));

		bitCount = 0;
		resetTable();
	}

	public static InputStream decode(InputStream in, PdfDictionary params) throws PDFException {
		LZWFilter s = new LZWFilter(in, params);

		if (params != null && CharUtils.getInt(params.get("Predictor"), -1) > 1)
			return new PredictorStream(s, params);

		return s;
	}

	@Override
	protected int fillBuffer(byte[] b) throws IOException {
		if (eof)
			return -1;

		// A pending tail is served before any new code is decoded, so output order matches code
		// order.
		if (pendingCount > 0) {
			int cpCount = Math.min(b.length, pendingCount);
			System.arraycopy(outBuffer, pendingOffset, b, 0, cpCount);
			pendingCount -= cpCount;
			pendingOffset += cpCount;
			return cpCount;
		}

		// False means the end code was read or the input ran out.
		if (!decodeNext()) {
			eof = true;
			return -1;
		}

		int cpCount = Math.min(b.length, outLength);
		System.arraycopy(outBuffer, 0, b, 0, cpCount);

		// Whatever did not fit in b waits in outBuffer from cpCount on.
		pendingCount = outLength - cpCount;
		pendingOffset = cpCount;
		return cpCount;
	}

	private boolean decodeNext() throws IOException {
		int code;

		// 257 is the end-of-data code and 256 the clear code; after a clear, the loop reads the
		// next code at 9 bits.
		while ((code = readCode()) != 257) {
			if (code == 256) {
				resetTable();
				continue;
			}
			if (code == -1)
				return false;

			/*
			 * Algorithm
			 * 
			 * 1. a. If already encoded string, emit and remember string's first byte B0
			 * b. If not encoded yet, emit previous string P followed by its first byte.
			 * 2. Add P + B0 to table.
			 */

			if (nextCode >= 4096 + 1)
				throw new IOException("Bad LZW stream - expected clear-table code");
			// This is the length of the entry about to be added: the previous string plus one
			// byte. At this point outLength still holds the previous string's length.
			int nextLength = outLength + 1;
			if (code < 256) {
				outBuffer[0] = (byte) code;
				outLength = 1;
			} else if (code < nextCode) {
				/*
				 * Code already in table.
				 */
				outLength = table[code].length;
				// Walks the prefix chain backwards, filling outBuffer from its end. At index 0,
				// temp has reached a code that for a consistent table is below 256 and so is the
				// byte itself.
				int i = outLength - 1;
				int temp = code;
				while (i > 0) {
					outBuffer[i] = (byte) table[temp].value;
					temp = table[temp].prefix;
					i--;
				}

				outBuffer[0] = (byte) temp;
			} else if (code == nextCode) {
				outBuffer[outLength] = (byte) firstByte;
				outLength++;
			} else
				throw new IOException("Bad LZW stream - unexpected code");

			// Recorded for the next code, which may be the one being defined and then needs this
			// first byte.
			firstByte = outBuffer[0];

			// Update the table.
			if (justCleared) {
				// First code after a clear adds no entry
				justCleared = false;
			} else {
				// The new entry is the previous string plus the first byte of the current one; its
				// full bytes are reached through the prefix chain.
				table[nextCode].length = nextLength;
				table[nextCode].prefix = prevCode;
				table[nextCode].value = firstByte;
				// Example with earlyChange 1: once entry 510 is added, nextCode is 511, and 511 +
				// 1 equals 512, so the next code is read with 10 bits.
				nextCode++;

				// Manage code size.
				if (nextCode + earlyChange == 512)
					codeSize = 10;
				else if (nextCode + earlyChange == 1024)
					codeSize = 11;
				else if (nextCode + earlyChange == 2048)
					codeSize = 12;
			}

			// Becomes the prefix for the entry that the next code adds.
			prevCode = code;
			return true;
		}

		return false;
	}

	/**
	 * Resets the code table to its initial state.
	 */
	private void resetTable() {
		// 258 is the first free code after the 256 single bytes and the clear and end codes.
		nextCode = 258;
		codeSize = 9;
		// outLength 0 makes the next nextLength 1; that value goes unused because justCleared
		// skips the entry.
		outLength = 0;
		justCleared = true;
	}

	/**
	 * Get next code to read in.
	 */
	private int readCode() throws IOException {
		int nextByte;

		// Appends whole bytes below the bits already held until codeSize bits are available. Older
		// bits shift out of the top of the int, and only the low bitCount bits matter.
		while (bitCount < codeSize) {
			// Need more input to satisfy request for codeSize bits.
			nextByte = source.read();
			// If input ends partway through a code, -1 is returned and the partial bits are
			// dropped.
			if (nextByte != -1) {
				bitBuffer = (bitBuffer << 8) | (nextByte & 0xff);
				bitCount += 8;
			} else
				return -1;
		}

		// Example: with 3 leftover bits and codeSize 9, one byte makes 11 bits; the code is the
		// top 9 of those and 2 bits remain.
		int ret = (bitBuffer >> (bitCount - codeSize)) & ((1 << codeSize) - 1);
		bitCount -= codeSize;
		return ret;
	}

	private static class LzwEntry {
		int value;
		int length;
		int prefix;
	}
}
