/*
 * Reads the whole stream into a byte array once, on the first getContent call, and serves that
 * array as the content afterwards; the stream is read to its end but not closed here.
 */
package com.solvalio.pdf.source;

import com.solvalio.pdf.parser.ByteArrayContent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A document read from a stream. The whole stream is read into memory when the content is
 * first asked for.
 */
public class InputStreamPDFSource implements PDFSource {
	private InputStream in;
	private PDFContent content;

	public InputStreamPDFSource(InputStream in) {
		this.in = in;
	}

	public synchronized PDFContent getContent() throws IOException {
		if (content == null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[65536];
			// Stops when read returns -1 or 0.
			for (int n; (n = in.read(buf)) > 0;)
				bytes.write(buf, 0, n);
			content = new ByteArrayContent(bytes.toByteArray());
		}
		return content;
	}

	public String getName() {
		return "";
	}

	public String getPath() {
		return null;
	}
}
