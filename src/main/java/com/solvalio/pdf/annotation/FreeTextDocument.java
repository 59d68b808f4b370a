/*
 * Holds the styled text of a free text annotation while it is edited, together with the font cache
 * given at construction, which it keeps for its whole life.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.font.cache.FontCache;

import javax.swing.text.DefaultStyledDocument;

/**
 * The styled text of a free text annotation being edited, with the font cache its fonts come
 * from.
 */
public class FreeTextDocument extends DefaultStyledDocument {
	private static final long serialVersionUID = 1L;
	private final FontCache fontSource;

	public FreeTextDocument(FontCache fontSource) {
		this.fontSource = fontSource;
	}

	public FontCache getFontSource() {
		return fontSource;
	}
}
