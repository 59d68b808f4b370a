/*
 * Immutable holder for the picture clause of a text field; the string is stored and returned
 * unchanged.
 */
package com.solvalio.pdf.font;

/**
 * The XFA picture clause that formats the value of a text field.
 */
public class PictureFormatter {
	private final String picture;

	public PictureFormatter(String picture) {
		this.picture = picture;
	}

	public String getPicture() {
		return picture;
	}
}
