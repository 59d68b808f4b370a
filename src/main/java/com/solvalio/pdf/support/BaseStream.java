/*
 * Gives the data of a subclass several uses through its writeTo: an input stream, a file and an
 * MD5 checksum all come from writing the plain bytes. The length and the Flate-compressed bytes
 * are left to each subclass.
 */
package com.solvalio.pdf.support;

import com.solvalio.pdf.PDFException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The content of an embedded file or other data: its length, its bytes compressed with the Flate
 * filter, and the plain bytes written to a stream.
 */
public abstract class BaseStream {
	/**
	 * The length of the plain (uncompressed) data.
	 */
	public abstract int getLength() throws PDFException, IOException;

	/**
	 * The data compressed with the Flate filter.
	 */
	public abstract byte[] getDecodedBytes() throws PDFException, IOException;

	/**
	 * Writes the plain data.
	 */
	public abstract void writeTo(OutputStream out) throws IOException;

	public InputStream getInputStream() throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Buffers the whole data in memory before the stream can be read.
		writeTo(buffer);
		return new ByteArrayInputStream(buffer.toByteArray());
	}

	public void saveFile(File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			writeTo(out);
		} finally {
			// Closed even when writeTo fails, so the file handle is released.
			out.close();
		}
	}

	/**
	 * The MD5 digest of the plain data, as the CheckSum of embedded file parameters.
	 */
	public byte[] getCheckSum() throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		writeTo(buffer);
		try {
			// MD5 gives 16 bytes; null is returned when the runtime lacks the algorithm.
			return MessageDigest.getInstance("MD5").digest(buffer.toByteArray());
		} catch (NoSuchAlgorithmException x) {
			return null;
		}
	}
}
