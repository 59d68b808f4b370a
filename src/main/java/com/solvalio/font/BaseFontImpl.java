/*
 * Holds rendering options and dictionary metrics for fonts backed by a font program or an AWT
 * substitute, copied from FontOptions at construction. Width lookups use the instance's own table,
 * or else the table of the font data behind a FontSource encoding. The default width prefers the
 * font data's value, so resized copies share it. A two-byte encoding marks a composite font, which
 * uses the default width times the size for a CID with no entry.
 */
package com.solvalio.font;

import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.text.font.encoding.Encoding;
import com.solvalio.text.font.encoding.FontSource;

/**
 * Base of the fonts built from an embedded font program or a substitute AWT font. Widths come
 * from the font dictionary (FontOptions) where it gives them, else from the glyphs.
 */
public abstract class BaseFontImpl extends PDFFont {
	protected boolean hinting;
	protected int shiftX;
	protected int shiftY;
	protected double tracking;
	protected double defaultWidth;
	protected double ascent;
	protected double descent;
	protected double[] glyphWidths;
	protected boolean cidToGidMapped;

	protected BaseFontImpl(String name, FontMetrics2 metrics, Encoding encoding, PdfRef fontDict, FontOptions options) {
		super(name, metrics, encoding, fontDict);
		// Without options every field keeps its Java default: no width table, zero default width
		// and no flags.
		if (options != null) {
			hinting = options.hinting;
			shiftX = options.shiftX;
			shiftY = options.shiftY;
			flags = options.flags;
			tracking = options.tracking;
			defaultWidth = options.defaultWidth;
			ascent = options.ascent;
			descent = options.descent;
			glyphWidths = options.glyphWidths;
		}
	}

	/**
	 * The options of the font data behind the encoding, which resized copies share.
	 */
	private FontOptions sourceOptions() {
		if (encoding instanceof FontSource && ((FontSource) encoding).getFontData() != null) {
			return ((FontSource) encoding).getFontData().fontOptions;
		}
		return null;
	}

	/**
	 * The dictionary width of a code (a CID for composite fonts) times the size; the given default
	 * (already sized) when the dictionary has none.
	 */
	@Override
	protected double glyphWidth(char code, double defaultWidth) {
		double[] table = glyphWidths;
		FontOptions source = sourceOptions();
		if (table == null && source != null) {
			table = source.glyphWidths;
		}
		// Example: table[65] = 600 at size 12 gives 7200. An entry of -1, or a code past the end
		// of the table, falls through to the default.
		if (table != null && code < table.length && table[code] >= 0) {
			return table[code] * getSize();
		}
		// A CID font ignores the caller's default and uses its own default width times the size.
		return isCidFont() ? getDefaultWidth() * getSize() : defaultWidth;
	}

	/**
	 * The vertical metrics of a CID in glyph space, from W2 or DW2: w1y, vx (NaN for half the
	 * width) and vy; null when the font has none.
	 */
	double[] verticalMetrics(char cid) {
		FontOptions source = sourceOptions();
		if (source == null) {
			return null;
		}
		double[] m = source.verticalMetrics != null ? source.verticalMetrics.get((int) cid) : null;
		// With DW2 at its initial {880, -1000}, a CID without a W2 entry gives {-1000, NaN, 880}:
		// w1y, then vx meaning half the width, then vy.
		return m != null ? m : new double[] { source.defaultVertical[1], Double.NaN, source.defaultVertical[0] };
	}

	@Override
	protected boolean hasSymbolEncoding() {
		// Read from the descriptor flags copied from FontOptions, not from the encoding.
		return (flags & FontDescriptor.FLAG_SYMBOLIC) != 0;
	}

	@Override
	protected boolean hasGlyph(char unicode) {
		return metrics.canRender(unicode);
	}

	@Override
	public double getDefaultWidth() {
		FontOptions source = sourceOptions();
		return source != null ? source.defaultWidth : defaultWidth;
	}

	@Override
	protected boolean isStandardChar(char code, double avgWidth) {
		return Math.abs(glyphWidth(code, avgWidth) - avgWidth) < 1;
	}

	@Override
	protected double getCharAdvance(char code, double defaultWidth) {
		return glyphWidth(code, defaultWidth);
	}

	@Override
	public boolean isCidFont() {
		// Two bytes per code marks a composite font; a null encoding counts as simple.
		return encoding != null && encoding.bytesPerCode() == 2;
	}
}
