/*
 * Leaves glyph choice wholly to FontProgram.glyphFor, which tries the glyph name first and falls
 * back to the code.
 */
package com.solvalio.text.font.encoding;

import com.solvalio.text.font.program.FontProgram;

/**
 * Glyphs chosen by glyph name, as the PDF encoding of a simple font gives it; codes without a name
 * (or whose name the program lacks) go through the program's own encoding.
 */
public class DefaultEncoding implements GlyphIdSource {

	public int toGlyph(int code, String name, FontProgram program) {
		return program.glyphFor(code, name);
	}
}
