/*
 * Answers width, glyph and metric queries for simple fonts from two sources: the Widths table
 * taken from WidthInfo, or else the metrics object, which may be null. Width lookups index the
 * table by code minus firstChar and scale the entry by the font size. Codes outside the table fall
 * back to the caller's default. Outline, stem width, glyph count and writing mode return empty or
 * zero values when there are no metrics.
 */
package com.solvalio.font;

import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.text.font.encoding.BuiltInEncoding;
import com.solvalio.text.font.encoding.Encoding;

import java.awt.Shape;
import java.awt.geom.GeneralPath;

/**
 * Base of the simple fonts that carry a Widths table: fonts drawn through separate metrics
 * (DerivedFont) and Type 3 fonts, which may have no metrics at all.
 */
public abstract class AbstractFont extends PDFFont {
	protected int firstChar;
	protected double[] widths;

	/**
	 * Without WidthInfo, firstChar stays 0 and widths stays null, so every width falls back to the
	 * default.
	 */
	protected AbstractFont(String name, Encoding encoding, PdfRef refDict, WidthInfo widthInfo) {
		super(name, null, encoding, refDict);
		if (widthInfo != null) {
			firstChar = widthInfo.firstChar;
			widths = widthInfo.widths;
			flags = widthInfo.flags;
		}
	}

	/**
	 * The Widths entry of a code times the size, else the given (sized) default.
	 */
	@Override
	protected double glyphWidth(char code, double defaultWidth) {
		// Example: firstChar 32 with 95 widths covers codes 32..126. Code 'A' (65) reads
		// widths[33], and code 127 gets the default.
		if (widths != null && code >= firstChar && code - firstChar < widths.length) {
			return widths[code - firstChar] * getSize();
		}
		return defaultWidth;
	}

	@Override
	protected double getCharAdvance(char code, double defaultWidth) {
		return glyphWidth(code, defaultWidth);
	}

	@Override
	protected boolean hasSymbolEncoding() {
		return encoding instanceof BuiltInEncoding && ("Symbol".equals(((BuiltInEncoding) encoding).getName()) || "ZapfDingbats".equals(((BuiltInEncoding) encoding).getName()));
	}

	@Override
	protected boolean hasGlyph(char code) {
		// When a Widths table exists it alone decides, even if the metrics would know the code.
		return widths != null ? code >= firstChar && code - firstChar < widths.length : metrics != null && metrics.hasCode(code);
	}

	@Override
	public double getDefaultWidth() {
		return Math.max(flags, 0);
	}

	@Override
	protected boolean isStandardChar(char code, double width) {
		// A code counts as standard when its width is within 1 of the given width. A code with no
		// table entry returns the given width itself, so it always counts.
		return Math.abs(glyphWidth(code, width) - width) < 1;
	}

	@Override
	public boolean isCidFont() {
		return false;
	}

	public int getGlyphCount() {
		return metrics != null ? metrics.getGlyphCount() : 0;
	}

	public int getUnitsPerEm() {
		return 1000;
	}

	public boolean isEmbeddable() {
		return isEmbedded();
	}

	@Override
	public int getWritingMode() {
		return metrics != null ? metrics.getWritingMode() : 0;
	}

	@Override
	public Shape getGlyphShape(char code) {
		// Returns an empty path rather than null, so callers can draw without checking.
		return metrics != null ? metrics.getGlyphShape(code) : new GeneralPath();
	}

	@Override
	public int getStemWidth() {
		return metrics != null ? metrics.getStemWidth() : 0;
	}
}
