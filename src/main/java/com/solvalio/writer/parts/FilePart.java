/*
 * Lets the writer add up byte offsets before anything is written, so length must equal exactly
 * what write puts out.
 */
package com.solvalio.writer.parts;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.support.PdfOutputStream;

import java.io.IOException;

/**
 * A piece of a linearized file that knows its length before it is written.
 */
public interface FilePart {
	void write(PdfOutputStream outputStream) throws IOException, PDFException;

	long length();
}
