/*
 * Holds an embedded file's bytes in memory, either as given or read whole from a stream. It serves
 * their length, writes them unchanged with writeTo, and builds a new zlib-deflated copy on each
 * getDecodedBytes call.
 */
package com.solvalio.pdf.annotation.support;

import com.solvalio.pdf.support.BaseStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * The content of an embedded file held in memory.
 */
public class ByteDataSource extends BaseStream {
	/**
	 * The array constructor keeps the caller's array itself, so changes the caller makes later
	 * show up in every method.
	 */
	private final byte[] data;

	public ByteDataSource(byte[] data) {
		this.data = data;
	}

	/** Reads the stream to its end; the caller closes it. */
	public ByteDataSource(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads in 8192-byte chunks until read returns -1, so an empty stream gives a zero-length
		// array.
		byte[] buf = new byte[8192];
		for (int n = in.read(buf); n != -1; n = in.read(buf))
			out.write(buf, 0, n);
		data = out.toByteArray();
	}

	@Override
	public int getLength() {
		return data.length;
	}

	@Override
	public byte[] getDecodedBytes() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stream must be closed before toByteArray, because closing finishes the deflate
		// stream; without it the compressed tail would be missing.
		DeflaterOutputStream z = new DeflaterOutputStream(out);
		z.write(data);
		z.close();
		return out.toByteArray();
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		out.write(data);
	}
}
