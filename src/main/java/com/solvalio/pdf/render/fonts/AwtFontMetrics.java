/*
 * Exposes FontMetrics, whose constructor is protected, for any Java font without a Graphics.
 */
package com.solvalio.pdf.render.fonts;

import java.awt.Font;
import java.awt.FontMetrics;

/**
 * The metrics of a Java font, outside any Graphics.
 */
public class AwtFontMetrics extends FontMetrics {
	private static final long serialVersionUID = 1L;

	public AwtFontMetrics(Font font) {
		super(font);
	}
}
