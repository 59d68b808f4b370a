/*
 * Streams zlib data through a raw (nowrap) Inflater; the first fillBuffer call reads the two
 * header bytes directly from the underlying stream, before the inflating stream sees any input.
 */
package com.solvalio.pdf.filters;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Inflates zlib data. Like {@link FlateFilter#decode(byte[], com.solvalio.pdf.objects.PdfDictionary)}
 * it skips the two-byte zlib header and inflates the raw deflate data, so a wrong checksum at the
 * end is not an error, and data cut short ends the output instead of failing.
 */
class FlateDecodeStream extends FilterStream {
	private final InputStream raw;
	private final Inflater inflater = new Inflater(true);
	private boolean headerSkipped;

	FlateDecodeStream(InputStream in) {
		// The inflating stream wraps raw and shares its position, so the two header bytes consumed
		// from raw on the first fill are never seen by the Inflater.
		super(null);
		raw = in;
		source = new InflaterInputStream(in, inflater);
	}

	@Override
	protected int fillBuffer(byte[] b) throws IOException {
		if (!headerSkipped) {
			headerSkipped = true;
			if (raw.read() == -1 || raw.read() == -1)
				return -1;
		}
		try {
			return source.read(b, 0, b.length);
		} catch (EOFException e) {
			return -1;
		}
	}

	@Override
	public void close() throws IOException {
		super.close();
		// The Inflater was supplied rather than created by InflaterInputStream, so closing that
		// stream does not end it; end releases its native memory.
		inflater.end();
	}
}
