/*
 * Gives FontMetrics for a bundled font source through the Java font of the same name.
 */
package com.solvalio.pdf.render.fonts;

import com.solvalio.pdf.font.cache.FontSource;

import java.awt.Font;
import java.awt.FontMetrics;

/**
 * The metrics of an application (bundled) font source, measured with the Java font of its name.
 */
public class AppFontMetrics extends FontMetrics {
	private static final long serialVersionUID = 1L;

	public AppFontMetrics(FontSource source, float size) {
		// Built at size 1 and then derived, since the Font constructor only takes whole sizes.
		super(new Font(source.getAppName(), source.isBold() ? Font.BOLD : Font.PLAIN, 1).deriveFont(size));
	}
}
