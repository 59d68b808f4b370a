/*
 * Pattern colour space that delegates its component count, default decode and conversion to an
 * optional base space, and reports no components without one.
 */
package com.solvalio.graphics.colorspace;

import com.solvalio.n.colorspace.PdfColorSpace;
import com.solvalio.n.colorspace.DeviceColorSpace;

/**
 * Pattern: the paint comes from a pattern. Uncoloured patterns take their colour in the base
 * space; without a base space the colour itself paints nothing.
 */
public class PatternColorSpace extends PdfColorSpace {
	private DeviceColorSpace base;

	public PatternColorSpace(DeviceColorSpace base) {
		this.base = base;
	}

	public DeviceColorSpace getBaseColorSpace() {
		return base;
	}

	@Override
	public String getName() {
		return "Pattern"; //$NON-NLS-1$
	}

	@Override
	public int getComponentCount() {
		// Zero without a base, as only the base space of an uncoloured pattern carries colour
		// components.
		return base == null ? 0 : base.getComponentCount();
	}

	@Override
	public float[] getDefaultDecode() {
		return base == null ? emptyComponents : base.getDefaultDecode();
	}

	@Override
	public int toRgb(float[] color) {
		// Without a base, or with too few components, the result is 0, which has no alpha bits
		// set, unlike the opaque values of the other spaces.
		return base == null || color.length < base.getComponentCount() ? 0 : base.toRgb(color);
	}
}
