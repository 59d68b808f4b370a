/*
 * Resolves glyph widths for a character from a widths array indexed from firstChar. Characters
 * outside the array fall back to missingWidth when it is not -1, otherwise to a caller default or
 * to zero. Array entries are multiplied by the font size directly, while missingWidth is divided
 * by 1000 first. The scaled-width and average-width methods apply the size; getWidth and
 * isWidthEqual compare unscaled values.
 */
package com.solvalio.font;

import com.solvalio.render.font.encoding.EncodingTable;
import com.solvalio.render.font.encoding.CMap;
import com.solvalio.render.font.encoding.Type1Font;
import com.solvalio.pdf.objects.FontDictionary;

/**
 * <p>
 * Base for fonts that take their glyph widths from a widths array starting at a first character.
 */
public abstract class SimpleFont extends PdfFont {

	protected int		firstChar;

	protected double[]	widths;

	protected SimpleFont(String strBaseFont, CMap cmap, FontDictionary fontDictionary, FontMetricsData fmd) {
		super(strBaseFont, null, cmap, fontDictionary);
		this.firstChar = fmd.firstChar;
		this.widths = fmd.widths;
		this.missingWidth = fmd.missingWidth;
	}

	/**
	 * @return always false.
	 */
	@Override
	public boolean isType3() {
		return false;
	}

	@Override
	protected double getScaledWidth(char ch, double defaultWidth) {
		if (widths == null)
			return defaultWidth;

		// With firstChar 32 and 95 widths, only characters 32 to 126 index the array.
		if (ch < firstChar || ch - firstChar >= widths.length) {
			if (missingWidth != -1)
				return missingWidth * getFontSize() / 1000.0F;
			return defaultWidth;
		}

		return widths[ch - firstChar] * getFontSize();
	}

	@Override
	protected boolean hasWidth(char ch) {
		if (widths != null && ch - firstChar >= 0 && ch - firstChar < widths.length)
			return true;
		return false;
	}

	@Override
	protected boolean isWidthEqual(char ch, double dblSubtractionWidth) {
		if (widths == null)
			return false;

		// Starts from missingWidth over 1000 and replaces it with the array entry when the
		// character is in range. Widths within 0.0011 count as equal.
		double dblWidth = missingWidth / 1000.0F;

		if (ch >= firstChar && ch - firstChar < widths.length)
			dblWidth = widths[ch - firstChar];

		return Math.abs(dblWidth - dblSubtractionWidth) < 0.0011;
	}

	@Override
	protected double getWidth(char ch, double defaultWidth) {
		if (widths == null)
			return defaultWidth;

		if (ch >= firstChar && ch - firstChar < widths.length)
			return widths[ch - firstChar];
		else if (missingWidth != -1)
			return missingWidth / 1000f;

		// Unlike getScaledWidth, this returns 0 rather than the default when the character is out
		// of range and missingWidth is -1.
		return 0;
	}

	@Override
	public double getAverageWidth() {
		if (widths == null) {
			if (missingWidth != -1)
				return missingWidth * getFontSize() / 1000.0F;
			return 0.0;
		}

		// Averages every entry, zeros included. Widths {0.5, 0.25} at size 10 give 3.75.
		double cumulativeWidth = 0;
		for (int index = 0; index < widths.length; index++)
			cumulativeWidth += widths[index];

		return cumulativeWidth * getFontSize() / widths.length;
	}

	public EncodingTable getEncodingTable() {
		// Throws ClassCastException if the font program is not a Type1Font.
		return ((Type1Font) fontProgram).getEncodingTable();
	}

	public boolean isProgramEmbedded() {
		return fontProgram.isEmbedded();
	}

	/**
	 * @return true if this font has a widths array.
	 */
	@Override
	protected boolean hasWidths() {
		if (widths != null)
			return true;
		return false;
	}
}
