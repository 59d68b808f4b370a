package com.solvalio.text.font.encoding;

import com.solvalio.text.font.program.FontProgram;

/**
 * Chooses the glyph of a font program for a character code (a CID for composite fonts).
 */
public interface GlyphIdSource {

	/**
	 * The glyph for a code whose glyph name (from the PDF encoding) may be null.
	 */
	int toGlyph(int code, String name, FontProgram program);
}
