/*
 * Keeps the submit target as a URL when one was parsed, or as raw text otherwise, together with
 * the submit flags and an optional field list.
 */
package com.solvalio.pdf.actions;

import java.net.URL;
import java.util.List;

/**
 * Sends form data to a URL. When the target could not be parsed as a URL, the text is kept
 * instead.
 */
public class SubmitFormAction extends Action {
	private URL url;
	private String urlString;
	private int flags;
	private List<String> fieldNames;

	public SubmitFormAction(URL url, int flags) {
		this.url = url;
		this.flags = flags;
	}

	public SubmitFormAction(String urlString, int flags) {
		this.urlString = urlString;
		this.flags = flags;
	}

	public URL getUrl() {
		return url;
	}

	public String getUrlString() {
		// Gives text for either constructor; the parsed URL wins when present.
		return url != null ? url.toString() : urlString;
	}

	public int getFlags() {
		return flags;
	}

	public List<String> getFieldNames() {
		return fieldNames;
	}

	public void setFieldNames(List<String> fieldNames) {
		this.fieldNames = fieldNames;
	}

	@Override
	public String getTypeName() {
		return "SubmitForm";
	}
}
