/*
 * Refers to the object stream that holds compressed objects, and resolves it only when asked.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;

/**
 * An object stream that holds compressed objects.
 */
public class CompressedRef {
	private PdfRef streamRef;

	public CompressedRef(Integer streamNumber, XrefParser xref) {
		// Generation 0, as for every object stream named by a cross reference stream.
		this.streamRef = new PdfRef(xref, streamNumber.intValue(), 0);
	}

	public PdfRef getStreamRef() {
		return streamRef;
	}

	public PdfStream getStream() throws PDFException {
		PdfObject obj = streamRef.resolve();
		// A reference that resolves to null or to anything but a stream fails here.
		if (!(obj instanceof PdfStream))
			throw new PDFException("Missing object stream: " + streamRef);
		return (PdfStream) obj;
	}
}
