/*
 * Converts DeviceCMYK colors to opaque RGB ints with the plain subtraction formula, after clamping
 * each component to 0..1.
 */
package com.solvalio.graphics.colorspace;

import com.solvalio.n.colorspace.DeviceColorSpace;

/**
 * DeviceCMYK, rendered with the plain conversion R = (1 - C)(1 - K), G = (1 - M)(1 - K),
 * B = (1 - Y)(1 - K).
 */
public class DeviceCmykColorSpace extends DeviceColorSpace {
	private static final DeviceCmykColorSpace INSTANCE = new DeviceCmykColorSpace();

	public static DeviceCmykColorSpace getInstance() {
		return INSTANCE;
	}

	@Override
	public String getName() {
		return "DeviceCMYK"; //$NON-NLS-1$
	}

	@Override
	public int getComponentCount() {
		return 4;
	}

	@Override
	public float[] getDefaultDecode() {
		return new float[] { 0, 0, 0, 1 };
	}

	@Override
	public int toRgb(float[] color) {
		// k is the share of light left after black; C 0, M 0.5, Y 1 and K 0.2 give k = 0.8 and RGB
		// 204, 102, 0.
		float k = 1 - clamp(color[3]);
		int r = Math.round((1 - clamp(color[0])) * k * 255);
		int g = Math.round((1 - clamp(color[1])) * k * 255);
		int b = Math.round((1 - clamp(color[2])) * k * 255);
		return 0xFF000000 | r << 16 | g << 8 | b;
	}

	private static float clamp(float v) {
		return Math.min(Math.max(v, 0), 1);
	}

	@Override
	public float[] toDeviceComponents(float[] color) {
		// Returns the same array, not a copy.
		return color;
	}
}
