/*
 * Gives indexed access to a document's bytes: single bytes, bulk reads into a buffer, marker
 * searches and sub-streams.
 */
package com.solvalio.pdf.support;

import com.solvalio.pdf.PDFException;

import java.io.InputStream;

/**
 * Bytes that can be read at any position.
 */
public interface RandomAccessInput {
	/**
	 * The raw byte, so values above 127 come back negative; unsignedByteAt gives 0 to 255.
	 */
	byte byteAt(int index);

	/**
	 * The byte at the index as 0 to 255, or -1 past the end.
	 */
	int unsignedByteAt(int index);

	void readAt(byte[] buf, int index) throws PDFException;

	/**
	 * The position of the first of the markers found at or after the index.
	 */
	int indexOfAny(int index, byte[][] markers) throws PDFException;

	/**
	 * The bytes from start up to and including end.
	 */
	InputStream streamRange(long start, long end) throws PDFException;
}
