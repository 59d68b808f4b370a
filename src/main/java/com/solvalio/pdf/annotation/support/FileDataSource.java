/*
 * Points at a file on disk and reads it again on every call. writeTo copies the file as it is, and
 * getDecodedBytes runs that same copy through a deflater into memory. getLength asks the file
 * system, which gives 0 for a missing file.
 */
package com.solvalio.pdf.annotation.support;

import com.solvalio.pdf.support.BaseStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * The content of an embedded file, read from a file each time it is needed.
 */
public class FileDataSource extends BaseStream {
	private final File file;

	public FileDataSource(File file) {
		this.file = file;
	}

	@Override
	public int getLength() {
		return (int) file.length();
	}

	@Override
	public byte[] getDecodedBytes() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(out);
		// Reuses writeTo to stream the file into the deflater; close then finishes the compressed
		// data before it is collected.
		writeTo(z);
		z.close();
		return out.toByteArray();
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// A new input stream is opened on each call and closed in the finally block, even when a
		// write fails.
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			for (int n = in.read(buf); n != -1; n = in.read(buf))
				out.write(buf, 0, n);
		} finally {
			in.close();
		}
	}
}
