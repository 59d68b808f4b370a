/*
 * Answers the GlyphMetrics queries from a FontProgram by first turning each code into a program
 * glyph index. A FontSource encoding is given the program's own encoding in the constructor and
 * then resolves glyphs itself. Any other encoding supplies a glyph name for the program to look
 * up.
 */
package com.solvalio.font;

import com.solvalio.text.font.encoding.Encoding;
import com.solvalio.text.font.encoding.FontSource;
import com.solvalio.text.font.program.FontProgram;

import java.awt.Shape;

/**
 * Metrics and glyphs from a parsed font program (embedded, or a bundled standard font).
 */
public class GlyphLayout extends GlyphMetrics {
	private final FontProgram program;

	public GlyphLayout(FontProgram program, PDFFont fontRef, Encoding encoding, float size, CMapOptions cidOptions) {
		super(fontRef, encoding, size, cidOptions);
		this.program = program;
		// This runs in the constructor, so the encoding already has the program's encoding before
		// the first glyph lookup.
		if (encoding instanceof FontSource) {
			((FontSource) encoding).setProgramEncoding(program.getEncoding());
		}
	}

	public FontProgram getProgram() {
		return program;
	}

	/**
	 * The program glyph of a code.
	 */
	protected int glyph(int code) {
		if (encoding instanceof FontSource) {
			return ((FontSource) encoding).glyphFor(code, program);
		}
		return program.glyphFor(code, encoding != null ? encoding.glyphName(code) : null);
	}

	@Override
	protected Shape outline(int code) {
		return program.getOutline(glyph(code));
	}

	@Override
	protected double programWidth(int code) {
		return program.getWidth(glyph(code));
	}

	@Override
	protected boolean hasGlyphFor(int code) {
		// Glyph index 0 counts as missing, since it is the .notdef glyph in font programs.
		return glyph(code) > 0;
	}

	@Override
	protected double[] programExtent() {
		return new double[] { program.getAscent(), program.getDescent() };
	}

	public String getFontName() {
		return program.getName();
	}

	public int getGlyphCount() {
		return program.getNumGlyphs();
	}

	public FontMetrics2 derive(PDFFont font, Encoding encoding, float size) {
		// The new instance shares the parsed program instead of parsing it again.
		return new GlyphLayout(program, font, encoding, size, cmapOptions);
	}
}
