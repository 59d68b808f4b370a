/*
 * Deflates bytes in zlib format into an in-memory buffer as they are written. getCompressedData
 * finishes the deflater, so it comes after all writes; a write after it throws IOException.
 */
package com.solvalio.pdf.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

/**
 * Collects bytes and compresses them with Flate.
 */
public class FlateBuffer {
	private ByteArrayOutputStream compressed = new ByteArrayOutputStream();
	private DeflaterOutputStream out = new DeflaterOutputStream(compressed);

	public void write(byte b) throws IOException {
		out.write(b);
	}

	public void write(byte[] b) throws IOException {
		out.write(b);
	}

	public byte[] getCompressedData() throws IOException {
		out.finish();
		return compressed.toByteArray();
	}
}
