/*
 * Exposes DeviceColorSpace.BASE_COLOR_SPACE under a second name for the image renderers, so both
 * refer to the same ColorSpace instance.
 */
package com.solvalio.imaging.colorspace;

import com.solvalio.n.colorspace.DeviceColorSpace;

import java.awt.color.ColorSpace;

/**
 * Java colour spaces of the image renderers. PASS_THROUGH is the space whose bytes are drawn
 * without a colour conversion step: sRGB, in which all but ICC-based spaces deliver their bytes.
 */
public class ColorSpaces {
	public static final ColorSpace PASS_THROUGH = DeviceColorSpace.BASE_COLOR_SPACE;
}
