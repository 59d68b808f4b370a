/*
 * Returns each code unchanged as the glyph id, ignoring the glyph name and the program.
 */
package com.solvalio.text.font.encoding;

import com.solvalio.text.font.program.FontProgram;

/**
 * Glyph ids equal to the codes (CIDToGIDMap /Identity).
 */
public class IdentityMapping implements GlyphIdSource {

	public int toGlyph(int code, String name, FontProgram program) {
		return code;
	}
}
