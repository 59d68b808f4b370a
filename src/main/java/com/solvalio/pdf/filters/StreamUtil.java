/*
 * Gathers everything an inflater yields into one array, growing a ByteArrayOutputStream one chunk
 * at a time. inflate drives an Inflater directly, while readFully drains any stream and keeps the
 * partial result if reading fails partway.
 */
package com.solvalio.pdf.filters;

import com.solvalio.pdf.PDFException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reading helpers for the filters.
 */
class StreamUtil {
	private StreamUtil() {
	}

	/**
	 * Inflates all the input given to z. Input that ends before the deflate data does gives the
	 * bytes inflated so far.
	 */
	static byte[] inflate(Inflater z, int chunkSize) throws DataFormatException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		while (!z.finished()) {
			int n = z.inflate(chunk);
			// A zero-byte result means either a preset dictionary is needed, which is rejected, or
			// the input is used up, which ends the loop with what has been inflated so far.
			if (n == 0) {
				if (z.needsDictionary())
					throw new DataFormatException("Preset dictionary not supported");
				if (z.needsInput())
					break;
			}
			out.write(chunk, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Reads in to its end. If reading fails after some bytes, those bytes are returned.
	 */
	static byte[] readFully(InputStream in, int chunkSize) throws PDFException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		try {
			int n;
			while ((n = in.read(chunk)) != -1)
				out.write(chunk, 0, n);
		} catch (IOException e) {
			// Only a failure before any byte arrived is an error; a later failure keeps the bytes
			// read so far.
			if (out.size() == 0)
				throw new PDFException("Error inflating stream.", e);
		}
		return out.toByteArray();
	}
}
