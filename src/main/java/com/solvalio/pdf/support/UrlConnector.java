/*
 * Keeps a document's URL and opens a fresh URLConnection on each call, turning a null result into
 * PDFException.
 */
package com.solvalio.pdf.support;

import com.solvalio.pdf.PDFException;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens connections to the address a document is read from.
 */
public class UrlConnector {
	private URL url;

	public UrlConnector(URL url) {
		this.url = url;
	}

	public URLConnection openConnection() throws IOException, PDFException {
		// This only creates the connection object; no traffic happens until it is connected or
		// read.
		URLConnection connection = url.openConnection();
		if (connection == null)
			throw new PDFException("Cannot connect to " + url);
		return connection;
	}
}
