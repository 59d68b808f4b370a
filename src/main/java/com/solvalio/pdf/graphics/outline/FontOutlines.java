/*
 * Reads the metrics of a document font loaded at size 1000, so widths, ascent and descent come
 * back in thousandths of an em. For a simple font the widths of codes 0 to 255 are measured once
 * in the constructor; composite fonts leave the table null. If loading fails the font is null, and
 * every method that reads the font then throws, so callers check isUsable first.
 */
package com.solvalio.pdf.graphics.outline;

import com.solvalio.font.PDFFont;
import com.solvalio.text.font.encoding.CodeSequence;

import java.awt.geom.Rectangle2D;

/**
 * The metrics of a document font resource in glyph space (1000 units per em), read from its
 * loaded font: widths, ascent, descent, bounds and line decoration positions (in ems).
 */
public class FontOutlines {
	private PDFFont font;
	private double[] widths;

	public FontOutlines(com.solvalio.pdf.font.cache.PDFFont resource) {
		try {
			font = resource.getFontProgramAtSize(1000);
			if (!font.isCidFont()) {
				widths = new double[256];
				for (int c = 0; c < 256; c++) {
					// Each code is cast to a char, so the table holds one width per single-byte
					// code.
					widths[c] = font.getWidthOf((char) c);
				}
			}
		} catch (Exception e) {
			// Any failure, including one during the width loop, leaves the object unusable rather
			// than half built.
			font = null;
		}
	}

	public boolean isUsable() {
		return font != null;
	}

	/**
	 * The widths of the codes 0 to 255 of a simple font; null for composite fonts.
	 */
	public double[] getWidthTable() {
		return widths;
	}

	/**
	 * The width of the glyph that shows a character.
	 */
	public double getGlyphWidth(char ch) {
		CodeSequence codes = font.stringToCodes(String.valueOf(ch));
		// The character goes through the font's encoding and only the first code is measured; a
		// character with no code or a negative code gets width 0.
		return codes.size() > 0 && codes.getCode(0) >= 0 ? font.getWidthOf((char) codes.getCode(0)) : 0;
	}

	public float getAscent() {
		return (float) font.getAscent();
	}

	public float getDescent() {
		return (float) font.getDescent();
	}

	/**
	 * The ascent, positive above the baseline.
	 */
	public float getAscentValue() {
		return (float) font.getAscent();
	}

	/**
	 * The descent, positive below the baseline.
	 */
	public float getDescentValue() {
		// Negates the font's descent, so a descent of -200 becomes 200.
		return (float) -font.getDescent();
	}

	public float getLineHeight() {
		return (float) (font.getAscent() - font.getDescent());
	}

	public Rectangle2D getBounds() {
		// The box starts at the descent and spans the full line height, so it reaches from descent
		// to ascent; its width is getMaxWidth.
		return new Rectangle2D.Double(0, font.getDescent(), getMaxWidth(), getLineHeight());
	}

	public float getMaxWidth() {
		double max = 0;
		for (int i = 0; widths != null && i < widths.length; i++) {
			max = Math.max(max, widths[i]);
		}
		// The largest cached width, or 1000 (one em) when there is no table, as for composite
		// fonts, or every width is 0.
		return (float) (max > 0 ? max : 1000);
	}

	/**
	 * The distance of the underline below the baseline, in ems (negative: below).
	 */
	public float getUnderlinePosition() {
		// Half the descent in ems but never below -0.15: a descent of -200 gives -0.1, while -400
		// would give -0.2 and is held at -0.15.
		return (float) Math.max(font.getDescent() / 2000.0, -0.15);
	}

	public float getUnderlineThickness() {
		return 0.05f;
	}

	/**
	 * The height of the strikethrough line above the baseline, in ems.
	 */
	public float getStrikethroughPosition() {
		// A third of the ascent in ems: an ascent of 750 gives 0.25.
		return (float) (font.getAscent() / 3000.0);
	}

	public float getStrikethroughThickness() {
		return 0.05f;
	}
}
