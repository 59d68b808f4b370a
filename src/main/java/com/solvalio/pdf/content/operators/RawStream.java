/*
 * Carries a stream of content bytes that are not turned into operators; writing copies the decoded
 * bytes out unchanged and ends them with a newline.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.PdfStream;

/**
 * Content kept as written, unparsed: operators the parser does not draw (compatibility
 * sections, marked content points, unknown operators) and content after damage. It is written
 * back as it was and draws nothing.
 */
public class RawStream extends ContentOperator {
	private PdfStream stream;

	public RawStream(PdfStream stream) {
		this.stream = stream;
	}

	public PdfStream getStream() {
		return stream;
	}

	@Override
	public void writeTo(ContentWriter out) throws PDFException {
		out.write(stream.getDecodedData());
		// The newline keeps the last token of the raw bytes from running into the next operator
		// written.
		out.writeByte('\n');
	}
}
