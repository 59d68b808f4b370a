/*
 * Holds one of three integer mode constants. The constructor stores any int without checking it
 * against them.
 */
package com.solvalio.pdf.font.cache;

/**
 * How a font found for new text is added to a document: by name only, or with its program
 * embedded (subset or whole).
 */
public class FontLoadMode {
	public static final int NAME_ONLY = 0;
	public static final int EMBED_SUBSET = 1;
	public static final int EMBED_ALL = 2;

	private final int mode;

	public FontLoadMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}
}
