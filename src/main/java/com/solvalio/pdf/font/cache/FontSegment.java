/*
 * Holds a piece of text together with the font source that shows it. Both values are fixed at
 * construction.
 */
package com.solvalio.pdf.font.cache;

/**
 * A run of text and the font source that shows it.
 */
public class FontSegment {
	private final String text;
	private final FontSource source;

	public FontSegment(String text, FontSource source) {
		this.text = text;
		this.source = source;
	}

	public String getText() {
		return text;
	}

	public FontSource getSource() {
		return source;
	}
}
