/*
 * Holds a trailer dictionary that starts with a Size entry and writes it after the trailer
 * keyword. Subclasses add entries and then call finishTrailer, which renders the same text into a
 * discarded buffer to fix the length. Later writes pad with spaces up to that length, so entries
 * may change afterwards as long as their text does not grow.
 */
package com.solvalio.d.d.writer;

import com.solvalio.writer.parts.FilePart;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.support.PdfOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class TrailerBase implements FilePart {
	protected PdfDictionary dict = new PdfDictionary();
	/**
	 * Stays zero until finishTrailer runs.
	 */
	private long length;

	protected TrailerBase(int objectCount) throws IOException, PDFException {
		dict.put("Size", new PdfInteger(objectCount));
	}

	protected void finishTrailer() throws IOException, PDFException {
		PdfOutputStream dummy = new PdfOutputStream(new ByteArrayOutputStream());
		dummy.writeString("trailer\n"); //$NON-NLS-1$
		dict.writeTo(dummy, null, -1, -1);
		dummy.writeString("\n"); //$NON-NLS-1$
		length = dummy.getPosition();
	}

	@Override
	public void write(PdfOutputStream outputStream) throws IOException, PDFException {
		long startAt = outputStream.getPosition();

		outputStream.writeString("trailer\n"); //$NON-NLS-1$
		dict.writeTo(outputStream, null, -1, -1);

		// The pre-increment reserves a byte for the closing newline. With a measured 50 and 47
		// written, two spaces are added and the newline brings the total to 50. Output already at
		// or past the length gets no padding.
		long currentLength = outputStream.getPosition() - startAt;
		// pad with spaces, the closing newline completes the measured length
		while ((++currentLength) < length) outputStream.write(' ');

		outputStream.writeString("\n"); //$NON-NLS-1$
	}

	@Override
	public long length() {
		return length;
	}
}
