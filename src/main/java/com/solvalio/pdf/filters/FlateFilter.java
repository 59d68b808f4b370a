/*
 * Offers flate decoding in two forms. The streaming form wraps the input in FlateDecodeStream,
 * adding a PredictorStream when needed. The in-memory form inflates a whole array and then runs
 * PredictorDecoder. Both apply the predictor only when params is present and its Predictor value,
 * defaulting to -1, is greater than 1.
 */
package com.solvalio.pdf.filters;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.support.CharUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * The “Flate” filter decodes data that was encoded using the zlib/deflate compression algorithm.
 * 
 * If the /DecodeParms dictionary gives a Predictor greater than 1, the predictor is applied to the inflated data, using the Colors,
 * BitsPerComponent and Columns entries (defaults 1, 8 and 1).
 * 
 */
public class FlateFilter {
	public static InputStream decode(InputStream in, PdfDictionary params) throws PDFException {
		FilterStream s = new FlateDecodeStream(in);
		if (params != null && CharUtils.getInt(params.get("Predictor"), -1) > 1)
			s = new PredictorStream(s, params);

		return s;
	}
	
	public static byte[] decode(byte[] in, PdfDictionary params) throws PDFException {
		// Arrays of zero or one byte cannot hold the zlib header, so they are returned undecoded.
		if (in.length <= 1)
			return in;

		// Inflate raw data past the two-byte zlib header; on failure fall back to InflaterInputStream.
		try {
			Inflater z = new Inflater(true);
			z.setInput(in, 2, in.length - 2);

			in = StreamUtil.inflate(z, Math.max(512, in.length));
			z.end();
		} catch (VirtualMachineError e) {
			throw new PDFException("Error deflating stream.", e);
		} catch (Throwable e) {
			in = StreamUtil.readFully(new InflaterInputStream(new ByteArrayInputStream(in)), Math.max(512, in.length));
		}

		if (params != null && CharUtils.getInt(params.get("Predictor"), -1) > 1)
			return new PredictorDecoder().decode(in, params);

		return in;
	}
}
