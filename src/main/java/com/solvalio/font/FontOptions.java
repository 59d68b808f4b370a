package com.solvalio.font;

/**
 * Settings of an embedded font: rendering options and the widths from the font dictionary
 * (glyph space, indexed by code or CID; a negative entry means none).
 */
public class FontOptions {
	public boolean hinting;
	public int shiftX;
	public int shiftY;
	public int flags;
	public double tracking;
	public double defaultWidth = 1000;
	public double ascent;
	public double descent;
	public double[] glyphWidths;
}
