package com.solvalio.core.metrics;

/**
 * Font metrics computed from a PDF font rather than a Java font.
 */
public interface FontMetricsSource {

	/**
	 * The exact maximum ascent at the font size.
	 */
	float getMaxAscentExact();
}
