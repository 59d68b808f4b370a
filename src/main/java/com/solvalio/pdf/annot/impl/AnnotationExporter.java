/*
 * Entry point for writing annotations. A flag picks the document's XFDF or FDF export, and the
 * same stream, filter and a null second argument go to either call.
 */
package com.solvalio.pdf.annot.impl;

import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.AnnotationPaintable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;

/**
 * Writes the annotations of a document as XFDF or FDF.
 */
public class AnnotationExporter {

	/**
	 * @param filter the annotations to write; null writes all
	 */
	public static void export(PdfDocument doc, OutputStream out, boolean xfdf, Set<AnnotationPaintable> filter) throws PDFException, IOException {
		if (xfdf)
			doc.exportXfdf(out, null, filter);
		else
			doc.exportFdf(out, null, filter);
	}
}
