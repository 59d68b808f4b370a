/*
 * Converts between the fourteen standard font names and their positions in STANDARD_NAMES.
 * Resource names and aliases are resolved through the font mappings first. Anything that cannot be
 * matched, in either direction, becomes 0 (Helvetica).
 */
package com.solvalio.pdf.font.cache;

import com.solvalio.font.FontMappings;
import com.solvalio.font.StandardFontEntry;

/**
 * Numbers for the 14 standard fonts, in the order of STANDARD_NAMES.
 */
public class FontCodes {
	public static final String[] STANDARD_NAMES = { "Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique", "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic", "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique", "Symbol", "ZapfDingbats" };

	/**
	 * The code of a standard font name or alias (resource names such as Helv included); 0
	 * (Helvetica) for other names.
	 */
	public static int toCode(String name) {
		// Only a four-character key found in FontBase.standardFontNames is swapped for its value.
		// A longer name, even one in that map, is looked up as it stands.
		String n = name != null && FontBase.standardFontNames.containsKey(name) && name.length() == 4 ? FontBase.standardFontNames.get(name) : name;
		StandardFontEntry entry = n == null ? null : FontMappings.getBaseFont(n);
		// A name that is not a base font name is tried as an alias, so the code comes from the
		// font the alias resolves to.
		if (entry == null && n != null) {
			entry = FontMappings.getBaseFontByAlias(n);
		}
		// The index is found by comparing the entry's metrics font name with STANDARD_NAMES. An
		// entry whose font name is not in the list gives 0, just as a null or unknown name does.
		for (int i = 0; entry != null && i < STANDARD_NAMES.length; i++) {
			if (STANDARD_NAMES[i].equals(entry.getMetrics().getFontName())) {
				return i;
			}
		}
		return 0;
	}

	public static String toName(int code) {
		// Codes out of range fall back to Helvetica, so toName(14) and toName(-1) both give
		// "Helvetica".
		return STANDARD_NAMES[code >= 0 && code < STANDARD_NAMES.length ? code : 0];
	}
}
