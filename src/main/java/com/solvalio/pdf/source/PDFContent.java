/*
 * Declares random access to a document's bytes, plus writing: setBytes puts bytes at a position,
 * append adds them at the end, and writeContents copies all or part of the bytes to a stream.
 */
package com.solvalio.pdf.source;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The bytes of a PDF file, read at any position. Bytes can be appended, as an incremental
 * update does.
 */
public interface PDFContent {
	long length() throws IOException;

	/**
	 * The byte at the position as 0 to 255, or -1 past the end.
	 */
	int read(long position) throws IOException;

	/**
	 * Reads up to len bytes at the position into the buffer; returns the count read, or -1 past
	 * the end.
	 */
	int read(long position, byte[] buffer, int start, int len) throws IOException;

	void setBytes(byte[] data, long position) throws IOException;

	void append(byte[] data) throws IOException;

	void writeContents(OutputStream out) throws IOException;

	void writeContents(OutputStream out, long start, long end) throws IOException;

	void close();
}
