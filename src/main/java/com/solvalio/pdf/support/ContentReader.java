/*
 * Wraps a content stream's input in PdfLexer, adding no behaviour beyond passing the stream to its
 * constructor.
 */
package com.solvalio.pdf.support;

import java.io.InputStream;

/**
 * Reads the bytes of a content stream (page contents, form XObjects, glyph procedures) for a
 * content parser.
 */
public class ContentReader extends PdfLexer {
	public ContentReader(InputStream in) {
		super(in);
	}
}
