/*
 * Links the origin of a document to its bytes through getContent, with a name and a path that show
 * where it came from.
 */
package com.solvalio.pdf.source;

import java.io.IOException;

/**
 * Where a document comes from: a file, a stream, a URL, or nothing for a new document.
 */
public interface PDFSource {
	PDFContent getContent() throws IOException;

	/**
	 * A short name for the source, such as the file name.
	 */
	String getName();

	/**
	 * The full path or address of the source, or null.
	 */
	String getPath();
}
