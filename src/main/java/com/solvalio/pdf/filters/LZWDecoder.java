/*
 * Decompresses LZW-coded bytes. decode resets state, then repeatedly calls decodeNext, which pulls
 * variable-width codes from readCode, rebuilds one string into outBuffer and adds a table entry;
 * decode appends each string to the result. The table stores every string as a prefix code plus a
 * last byte and a length, so strings are rebuilt backwards without being stored whole. Code 256
 * resets the table and 257 ends the data. Code width grows from 9 to 12 bits as the table fills,
 * one code earlier when EarlyChange is 1, and a Predictor other than 1 sends the output through
 * PredictorDecoder.
 */
package com.solvalio.pdf.filters;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.support.CharUtils;

import java.io.ByteArrayOutputStream;

/**
 * Decodes Lempel-Ziv & Welch (LZW) compressed data using a table of LZW entries.
 */
public class LZWDecoder {
	/**
	 * Indexes 0 to 4096; entries below 258 are never written, since codes under 256 are emitted
	 * directly and nextCode starts at 258.
	 */
	private LzwEntry table[] = new LzwEntry[4096 + 1];
	private byte[] input;

	private int inputPos;
	private int earlyChange;
	private int bitCount, nextCode, codeSize;
	private int prevCode, firstByte;
	private boolean justCleared;
	/**
	 * Unread bits sit at the low end; older bits shift out the top, and readCode's mask ignores
	 * them.
	 */
	private int bitBuffer;

	private byte outBuffer[] = new byte[4096 + 1];
	private int outLength;

	public LZWDecoder() {
		for (int i = 0; i < table.length; i++)
			table[i] = new LzwEntry();
	}

	public byte[] decode(byte[] in, PdfDictionary params) throws PDFException {
		input = in;

		// Early Change on by default
		earlyChange = 1;
		if (params != null && params.get("EarlyChange") != null)
			earlyChange = CharUtils.toInt(params.get("EarlyChange"));

		bitCount = 0;
		inputPos = 0;
		resetTable();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (decodeNext())
			out.write(outBuffer, 0, outLength);
		byte[] decoded = out.toByteArray();

		if (params != null && params.get("Predictor") != null && CharUtils.toInt(params.get("Predictor")) != 1)
			return new PredictorDecoder().decode(decoded, params);

		return decoded;
	}

	private boolean decodeNext() throws PDFException {
		int code;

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
				throw new PDFException("Bad LZW stream - expected clear-table code");
			// The new entry is the previous string plus one byte, so its length is taken from
			// outLength before outBuffer is overwritten.
			int nextLength = outLength + 1;
			if (code < 256) {
				outBuffer[0] = (byte) code;
				outLength = 1;
			} else if (code < nextCode) {
				/*
				 * Code already in table.
				 */
				outLength = table[code].length;
				// Walks the prefix chain from the last byte back; after length - 1 steps temp is a
				// single-byte code, which becomes the first byte.
				int i = outLength - 1;
				int temp = code;
				while (i > 0) {
					outBuffer[i] = (byte) table[temp].value;
					temp = table[temp].prefix;
					i--;
				}

				outBuffer[0] = (byte) temp;
			} else if (code == nextCode) {
				// A code not yet in the table is the previous string, still in outBuffer, followed
				// by that string's own first byte.
				outBuffer[outLength] = (byte) firstByte;
				outLength++;
			} else
				throw new PDFException("Bad LZW stream - unexpected code");

			firstByte = outBuffer[0];

			// Update the table.
			if (justCleared) {
				// First code after a clear adds no entry
				justCleared = false;
			} else {
				table[nextCode].length = nextLength;
				table[nextCode].prefix = prevCode;
				table[nextCode].value = firstByte;
				nextCode++;

				// Manage code size.
				if (nextCode + earlyChange == 512)
					codeSize = 10;
				else if (nextCode + earlyChange == 1024)
					codeSize = 11;
				else if (nextCode + earlyChange == 2048)
					codeSize = 12;
			}

			prevCode = code;
			return true;
		}

		return false;
	}

	/**
	 * Resets the code table to its initial state.
	 */
	private void resetTable() {
		nextCode = 258;
		codeSize = 9;
		outLength = 0;
		justCleared = true;
	}

	/**
	 * Get next code to read in.
	 */
	private int readCode() {
		while (bitCount < codeSize) {
			// Need more input to satisfy request for codeSize bits.
			if (inputPos < input.length) {
				int nextByte = input[inputPos++] & 0xff;
				bitBuffer = (bitBuffer << 8) | nextByte;
				bitCount += 8;
			} else
				return -1;
		}

		// For example, with 13 bits buffered and codeSize 9, the top 9 of those 13 are returned
		// and 4 stay for the next call.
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
