/*
 * Stores the URI text of a URI action exactly as given, without parsing it.
 */
package com.solvalio.pdf.actions;

/**
 * Opens a URI.
 */
public class UriAction extends Action {
	private String uri;

	public UriAction(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	@Override
	public String getTypeName() {
		return "URI";
	}
}
