/*
 * Converts CIE L*a*b* colours to sRGB. The range array, filled from the constructor's optional a*
 * and b* pairs, drives decoding, encoding, the default decode and the clamping in toRgb. toRgb
 * maps L*a*b* back to XYZ relative to the white point and hands the result to
 * CalRgbColorSpace.xyzToRgb.
 */
package com.solvalio.graphics.colorspace;

import com.solvalio.n.colorspace.PdfColorSpace;

/**
 * CIE L*a*b*: L* from 0 to 100, a* and b* within their ranges (default -100..100).
 */
public class LabColorSpace extends PdfColorSpace {
	private float[] whitePoint;
	/**
	 * Min and max pairs for L*, a* and b*; the L* pair is never changed, so L* always spans 0 to
	 * 100.
	 */
	private float[] range = { 0, 100, -100, 100, -100, 100 };

	/**
	 * aRange and bRange are the (min, max) pairs of a* and b*, or null for the default.
	 */
	public LabColorSpace(float[] whitePoint, float[] blackPoint, float[] aRange, float[] bRange) {
		// A white point with fewer than three values or a zero Y falls back to the fixed one here,
		// so toRgb always has three values to scale by.
		this.whitePoint = whitePoint.length < 3 || whitePoint[1] == 0 ? new float[] { 0.9505f, 1f, 1.089f } : whitePoint;
		if (aRange != null) {
			// Only the first two values of a given pair are read.
			range[2] = aRange[0];
			range[3] = aRange[1];
		}
		if (bRange != null) {
			range[4] = bRange[0];
			range[5] = bRange[1];
		}
	}

	/**
	 * Minimum and maximum of L*, a* and b*, in that order.
	 */
	public float[] getRange() {
		return range;
	}

	@Override
	public String getName() {
		return "Lab"; //$NON-NLS-1$
	}

	@Override
	public int getComponentCount() {
		return 3;
	}

	@Override
	public float[] getDefaultDecode() {
		// L* defaults to 0 and a*, b* to 0 pulled into their range: with a* from 10 to 50 the
		// default is max(10, min(0, 50)) = 10.
		return new float[] { 0, Math.max(range[2], Math.min(0, range[3])), Math.max(range[4], Math.min(0, range[5])) };
	}

	@Override
	public float decodeSample(int sample, int bpc, int i) {
		// Component i uses the pair at 2i and 2i+1; a decoded 0.5 for a* in -100..100 gives 0.
		return range[2 * i] + super.decodeSample(sample, bpc, i) * (range[2 * i + 1] - range[2 * i]);
	}

	@Override
	public int encodeSample(float value, int i) {
		return super.encodeSample((value - range[2 * i]) / (range[2 * i + 1] - range[2 * i]), i);
	}

	@Override
	public int toRgb(float[] color) {
		double l = Math.min(Math.max(color[0], 0), 100);
		double a = Math.min(Math.max(color[1], range[2]), range[3]);
		double b = Math.min(Math.max(color[2], range[4]), range[5]);
		// Inverse of the Lab transform: m is the scaled lightness, a/500 and b/200 offset it for X
		// and Z, and g undoes the cube root. L* = 100 with a* = b* = 0 gives m = 1 and g(1) = 1,
		// so the result is exactly the white point.
		double m = (l + 16) / 116;
		return CalRgbColorSpace.xyzToRgb(whitePoint[0] * g(m + a / 500), whitePoint[1] * g(m), whitePoint[2] * g(m - b / 200),
				whitePoint);
	}

	private static double g(double x) {
		// Cube above 6/29, otherwise the linear piece with slope 3·(6/29)², which is 108/841; both
		// parts give 216/24389 at 6/29.
		return x >= 6.0 / 29 ? x * x * x : 108.0 / 841 * (x - 4.0 / 29);
	}
}
