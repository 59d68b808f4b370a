/*
 * Builds font definitions from base font names for use in form resources.
 */
package com.solvalio.engine.font;

import com.solvalio.core.fonts.FontDefinition;
import com.solvalio.core.fonts.StandardFont;

/**
 * Makes font definitions to add fonts to form resources.
 */
public class FontFactory {

	/**
	 * The definition of a font by its base font name: the standard font it names (or is an alias
	 * of), else a font of that name.
	 */
	public static FontDefinition createRequest(String baseFontName) {
		StandardFont font = StandardFont.forName(baseFontName);
		// An unknown name still gets a definition made by the StandardFont constructor, so the
		// result is never null.
		return font != null ? font : new StandardFont(baseFontName);
	}
}
