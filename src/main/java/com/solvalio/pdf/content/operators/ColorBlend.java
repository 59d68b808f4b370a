/*
 * A static helper that multiplies two colours component by component.
 */
package com.solvalio.pdf.content.operators;

import java.awt.Color;

/**
 * Colour mixing helpers.
 */
public class ColorBlend {
	/**
	 * The colour seen through a tint: each RGB component of the colour multiplied by the tint's
	 * (white turns into the tint, black stays black), as components from 0 to 1.
	 */
	public static float[] tint(Color color, Color tint) {
		float[] c = color.getRGBColorComponents(null);
		float[] t = tint.getRGBColorComponents(null);
		// For example, colour (1, 0.5, 0) through tint (0.5, 1, 1) gives (0.5, 0.5, 0); the alpha
		// of both colours is ignored.
		return new float[] { c[0] * t[0], c[1] * t[1], c[2] * t[2] };
	}
}
