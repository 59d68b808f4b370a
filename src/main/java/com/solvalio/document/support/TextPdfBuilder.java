/*
 * Turns a string into new pages. The string is encoded as UTF-8 and passed to the document's text
 * import, with page size and margins taken from a PageFormat.
 */
package com.solvalio.document.support;

import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.TextToPDFSettings;

import java.awt.print.PageFormat;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Lays text out on new pages of a document; the page format gives the page size and, through its
 * imageable area, the margins.
 */
public class TextPdfBuilder {
	private PdfDocument document;
	private String text;
	private PageFormat format;

	public TextPdfBuilder(PdfDocument document, String text, PageFormat format) {
		this.document = document;
		this.text = text;
		this.format = format;
	}

	public void build() throws PDFException, IOException {
		TextToPDFSettings settings = new TextToPDFSettings();
		// Without a format, the settings keep their own defaults for size and margins.
		if (format != null) {
			settings.setPageWidth(format.getWidth());
			settings.setPageHeight(format.getHeight());
			settings.setMarginLeft(format.getImageableX());
			settings.setMarginTop(format.getImageableY());
			// Example: width 612, imageable x 72 and imageable width 468 give a right margin of
			// 612 - 72 - 468 = 72. The bottom margin is derived the same way from the height.
			settings.setMarginRight(format.getWidth() - format.getImageableX() - format.getImageableWidth());
			settings.setMarginBottom(format.getHeight() - format.getImageableY() - format.getImageableHeight());
		}
		// This must match the encoding of the bytes passed below, which are UTF-8.
		settings.setCharset("UTF-8");
		document.addTextStream(new ByteArrayInputStream(text.getBytes("UTF-8")), settings);
	}
}
