/*
 * Pairs a colour space with an optional pattern and turns component values into an AWT colour
 * through that space, falling back to black.
 */
package com.solvalio.pdf.content.operators.processing;

import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.pdf.content.PaintSource;
import com.solvalio.util.Diagnostics;

import java.awt.Color;

/**
 * A colour setting of a graphics state: the colour space and, in a pattern space, the pattern.
 * The components are kept beside it in the state.
 */
public class ColorState {
	public DeviceColorSpace colorSpace;
	public PaintSource pattern;

	public ColorState(DeviceColorSpace colorSpace) {
		this.colorSpace = colorSpace;
	}

	public ColorState(DeviceColorSpace colorSpace, PaintSource pattern) {
		this.colorSpace = colorSpace;
		this.pattern = pattern;
	}

	/**
	 * The colour of the components in this space, with its own alpha (0 for a colour that paints
	 * nothing). Components that do not fit the space give black.
	 */
	public Color toColor(float[] comps) {
		try {
			// A missing space, too few components or an exception from the space all give black.
			// The int from toRgb is read with its alpha byte, so a space can make a colour
			// transparent.
			if (colorSpace != null && comps != null && comps.length >= colorSpace.getComponentCount())
				return new Color(colorSpace.toRgb(comps), true);
		} catch (RuntimeException e) {
			Diagnostics.log(e);
		}
		return Color.black;
	}
}
