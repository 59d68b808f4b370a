/*
 * A process-wide map from a lowercased PDF font name to a Java font. Both methods are synchronized
 * on the class, so updates and lookups from different threads do not interleave.
 */
package com.solvalio.pdf;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

/**
 * Application settings for fonts: Java fonts to use in place of named PDF fonts that are not
 * embedded.
 */
public class FontSettings {
	/**
	 * Keys are always lowercased by both methods, so "Helvetica" and "HELVETICA" share one entry.
	 */
	private static final Map<String, Font> substitutes = new HashMap<String, Font>();

	/**
	 * Uses a Java font wherever a PDF font of this name is not embedded; null removes the entry.
	 */
	public static synchronized void setSubstituteFont(String pdfFontName, Font font) {
		if (font == null) {
			// pdfFontName must not be null here, unlike in getSubstituteFont, which returns null
			// for it.
			substitutes.remove(pdfFontName.toLowerCase());
		} else {
			substitutes.put(pdfFontName.toLowerCase(), font);
		}
	}

	/**
	 * The Java font set for a PDF font name (case is ignored), or null.
	 */
	public static synchronized Font getSubstituteFont(String pdfFontName) {
		return pdfFontName == null ? null : substitutes.get(pdfFontName.toLowerCase());
	}
}
