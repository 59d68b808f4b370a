package com.solvalio.pdf.content.operators;

/**
 * An operator that sets a colour (and with it, or before it, the colour space).
 */
public interface ColorSetting {
	/**
	 * True for the stroking colour, false for the non-stroking (fill) colour.
	 */
	boolean isStroke();
}
