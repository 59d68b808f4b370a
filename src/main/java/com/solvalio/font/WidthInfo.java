/*
 * A plain holder: with firstChar 32, widths[0] is the width of code 32.
 */
package com.solvalio.font;

/**
 * The Widths of a simple font: the width of code firstChar + i is widths[i]; flags holds the
 * width of codes outside the table (MissingWidth).
 */
public class WidthInfo {
	public final int firstChar;
	public final double[] widths;
	public final int flags;

	public WidthInfo(int firstChar, double[] widths, int flags) {
		this.firstChar = firstChar;
		this.widths = widths;
		this.flags = flags;
	}
}
