/*
 * Gives a new document a fresh zero-length content on each call, an empty name and no path.
 */
package com.solvalio.pdf.source;

import com.solvalio.pdf.parser.ByteArrayContent;

/**
 * The source of a new document, which has no content yet.
 */
public class EmptyPDFSource implements PDFSource {
	public PDFContent getContent() {
		return new ByteArrayContent(new byte[0]);
	}

	public String getName() {
		return "";
	}

	public String getPath() {
		return null;
	}
}
