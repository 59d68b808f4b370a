/*
 * Plain mutable holder read by BaseFontImpl; it holds no logic.
 */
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
	/**
	 * Returned by BaseFontImpl as the default width, which a CID font uses for CIDs without an
	 * entry.
	 */
	public double defaultWidth = 1000;
	public double ascent;
	public double descent;
	public double[] glyphWidths;
	/**
	 * Vertical metrics of a CID font: DW2 (vy, w1y) and the W2 entries (w1y, vx, vy) by CID.
	 */
	public double[] defaultVertical = { 880, -1000 };
	/**
	 * Keyed by CID, with each value {w1y, vx, vy}; null means only DW2 applies.
	 */
	public java.util.Map<Integer, double[]> verticalMetrics;
}
