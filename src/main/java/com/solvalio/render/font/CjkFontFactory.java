/*
 * Opens a font program from a classpath resource and falls back to a program the caller supplies.
 */
package com.solvalio.render.font;

import com.solvalio.text.font.program.FontProgram;

import java.io.InputStream;

/**
 * Loads the bundled CJK font programs (OpenType, at resource paths such as
 * /fonts/KozMin-Regular-Acro). Without the resource there is no program: the caller then uses an
 * installed font.
 */
public class CjkFontFactory {

	/**
	 * The font program at a resource path, or null when the resource is not bundled.
	 */
	public static FontProgram createFont(String path, boolean sansSerif, char[] chars, FontProgram fallback) throws Exception {
		// getResourceAsStream gives null when no resource exists at that path.
		InputStream in = CjkFontFactory.class.getResourceAsStream(path);
		// Only the stream is checked: a missing resource returns fallback as given, which may
		// itself be null.
		return in != null ? FontProgram.load(in, FontProgram.OPENTYPE) : fallback;
	}
}
