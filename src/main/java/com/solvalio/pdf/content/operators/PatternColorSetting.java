package com.solvalio.pdf.content.operators;

/**
 * An operator that makes a pattern the current colour.
 */
public interface PatternColorSetting {
	/**
	 * True for the stroking colour, false for the non-stroking (fill) colour.
	 */
	boolean isStroke();
}
