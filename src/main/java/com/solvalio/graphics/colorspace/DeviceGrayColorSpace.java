/*
 * Converts DeviceGray values, one at a time or whole images of samples, to opaque RGB ints whose
 * three channels all carry the gray.
 */
package com.solvalio.graphics.colorspace;

import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.n.colorspace.SampleConverter;

/**
 * DeviceGray: one component, 0 black to 1 white.
 */
public class DeviceGrayColorSpace extends DeviceColorSpace {
	private static final DeviceGrayColorSpace INSTANCE = new DeviceGrayColorSpace();

	public static DeviceGrayColorSpace getInstance() {
		return INSTANCE;
	}

	@Override
	public String getName() {
		return "DeviceGray"; //$NON-NLS-1$
	}

	@Override
	public int getComponentCount() {
		return 1;
	}

	@Override
	public int toRgb(float[] color) {
		int g = encodeSample(color[0], 0);
		return 0xFF000000 | g << 16 | g << 8 | g;
	}

	@Override
	public float[] toDeviceComponents(float[] color) {
		return color;
	}

	@Override
	public void convertSamplesToRgb(int[] samples, int width, int height, int bpc, int[] rgb, int outOfs) {
		int pixels = width * height;
		// Depths up to 8 bits use the shared expansion table for that depth; deeper samples are
		// shifted down to 8 bits, so a 16-bit 0xFFFF becomes 0xFF.
		int[] table = bpc <= 8 ? SampleConverter.expansionTables[bpc] : null;
		for (int p = 0; p < pixels; p++) {
			// The sample is clamped to the table's bounds before it is used as an index.
			int g = table != null ? table[Math.min(Math.max(samples[p], 0), table.length - 1)] : samples[p] >> (bpc - 8);
			// Output starts at outOfs, one int per pixel, read from one sample per pixel.
			rgb[outOfs + p] = 0xFF000000 | g << 16 | g << 8 | g;
		}
	}
}
