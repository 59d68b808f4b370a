/*
 * Answers outline, width and extent queries from a Java AWT font. It keeps two derived fonts: one
 * at the absolute drawing size for the name and glyph count, and one at size 1000 so outlines,
 * advances and extents come out in 1000-unit glyph space. toChar turns each code into a single AWT
 * character, and outlines are cached per code. computeAdvance positions the glyphs of a
 * GlyphVector along the pen and adds character and word spacing from the text state.
 */
package com.solvalio.font;

import com.solvalio.pdf.content.TextState;
import com.solvalio.text.font.encoding.Encoding;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

/**
 * Metrics and glyphs from a Java (AWT) font, for fonts whose program is not embedded or cannot be
 * read. A code is shown as the glyph of its Unicode text, or without one, as the glyph of the
 * code itself.
 */
public class AwtGlyphFont extends GlyphMetrics {
	protected Font awtFont;
	/**
	 * Anti-aliased with fractional metrics, so advances are not rounded to whole pixels.
	 */
	protected FontRenderContext fontRenderContext = new FontRenderContext(null, true, true);
	private final Font unitFont;
	private final boolean identity;
	/**
	 * Outline cache keyed by code, guarded by the synchronized outline method.
	 */
	private final Map<Integer, Shape> outlines = new HashMap<Integer, Shape>();

	public AwtGlyphFont(PDFFont fontRef, Font font, float size, Encoding encoding, CMapOptions cidOptions) {
		this(fontRef, font, size, encoding, cidOptions, false);
	}

	public AwtGlyphFont(PDFFont fontRef, Font font, float size, Encoding encoding, CMapOptions cidOptions, boolean identity) {
		super(fontRef, encoding, size, cidOptions);
		// Math.abs keeps the derived size positive when the text size is negative.
		this.awtFont = font.deriveFont(Math.abs(size));
		this.unitFont = font.deriveFont(1000f);
		this.identity = identity;
	}

	/**
	 * The character of the AWT font that shows a code.
	 */
	protected char toChar(int code) {
		String text = encoding == null ? null : encoding.toUnicode(code);
		// Only the first char of the mapped text is used, so a mapping of several chars shows only
		// its first one. With no text, code 0x41 is shown as 'A'.
		return text != null && text.length() > 0 ? text.charAt(0) : (char) code;
	}

	@Override
	protected synchronized Shape outline(int code) {
		Shape s = outlines.get(code);
		if (s == null) {
			GlyphVector gv = unitFont.createGlyphVector(fontRenderContext, new char[] { toChar(code) });
			// AWT outlines have y growing downward. Scaling y by -1 turns them to the y-up
			// orientation of PDF glyph space.
			s = AffineTransform.getScaleInstance(1, -1).createTransformedShape(gv.getGlyphOutline(0));
			outlines.put(code, s);
		}
		return s;
	}

	@Override
	protected double programWidth(int code) {
		// Not cached: each call builds a new glyph vector and measures it at size 1000.
		return unitFont.createGlyphVector(fontRenderContext, new char[] { toChar(code) }).getGlyphMetrics(0).getAdvance();
	}

	@Override
	protected boolean hasGlyphFor(int code) {
		return unitFont.canDisplay(toChar(code));
	}

	@Override
	protected double[] programExtent() {
		LineMetrics lm = unitFont.getLineMetrics("Hg", fontRenderContext);
		// Descent is negated so the pair reads as height above and below the baseline, for example
		// 905 and -212.
		return new double[] { lm.getAscent(), -lm.getDescent() };
	}

	/**
	 * Moves a glyph position to the pen offset along the writing direction.
	 */
	protected void applyOffset(double offset, Point2D offsetPoint) {
		// Only x changes: the pen offset replaces x and y is kept, so a subclass overrides this
		// for other directions.
		offsetPoint.setLocation(offset, offsetPoint.getY());
	}

	/**
	 * Places the glyphs of a vector for the codes and returns their advance, spacing included.
	 */
	protected double computeAdvance(GlyphVector vector, char[] codes, TextState state) {
		double pen = 0;
		Point2D p = new Point2D.Double();
		for (int i = 0; i < codes.length; i++) {
			// Codes beyond the vector's glyph count are not positioned but still add to the
			// returned advance.
			if (i < vector.getNumGlyphs()) {
				p.setLocation(0, 0);
				applyOffset(pen, p);
				vector.setGlyphPosition(i, p);
			}
			// Example: with an advance of 500, character spacing 10 and word spacing 200, a space
			// adds 710 and any other code adds 510.
			pen += advance(codes[i]) + state.charSpacing + (encoding.isSpace(codes[i]) ? state.wordSpacing : 0);
		}
		return pen;
	}

	public String getFontName() {
		return awtFont.getFontName();
	}

	@Override
	public String getFamilyName() {
		// With a font descriptor the family comes from the base class; otherwise it comes from the
		// AWT font in use.
		return cmapOptions != null ? super.getFamilyName() : awtFont.getFamily();
	}

	public int getGlyphCount() {
		return awtFont.getNumGlyphs();
	}

	public FontMetrics2 derive(PDFFont font, Encoding encoding, float size) {
		// Reuses the AWT font. The new instance derives its own sized and 1000-unit fonts from it,
		// and its outline cache starts empty.
		return new AwtGlyphFont(font, awtFont, size, encoding, cmapOptions, identity);
	}
}
