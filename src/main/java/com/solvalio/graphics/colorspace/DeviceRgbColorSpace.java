/*
 * Converts DeviceRGB colors, and interleaved RGB image samples, to opaque packed RGB ints.
 */
package com.solvalio.graphics.colorspace;

import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.n.colorspace.SampleConverter;

/**
 * DeviceRGB: red, green and blue from 0 to 1; rendered as sRGB.
 */
public class DeviceRgbColorSpace extends DeviceColorSpace {
	private static final DeviceRgbColorSpace INSTANCE = new DeviceRgbColorSpace();

	public static DeviceRgbColorSpace getInstance() {
		return INSTANCE;
	}

	@Override
	public String getName() {
		return "DeviceRGB"; //$NON-NLS-1$
	}

	@Override
	public int getComponentCount() {
		return 3;
	}

	@Override
	public int toRgb(float[] color) {
		return 0xFF000000 | encodeSample(color[0], 0) << 16 | encodeSample(color[1], 1) << 8 | encodeSample(color[2], 2);
	}

	@Override
	public float[] toDeviceComponents(float[] color) {
		return color;
	}

	@Override
	public void convertSamplesToRgb(int[] samples, int width, int height, int bpc, int[] rgb, int outOfs) {
		int pixels = width * height;
		int[] table = bpc <= 8 ? SampleConverter.expansionTables[bpc] : null;
		// Samples are interleaved red, green, blue, so s steps by 3 per pixel and samples must
		// hold 3 × width × height values.
		for (int p = 0, s = 0; p < pixels; p++, s += 3) {
			// At up to 8 bits per component, each sample goes through the expansion table for that
			// depth.
			if (table != null) {
				rgb[outOfs + p] = 0xFF000000 | at(table, samples[s]) << 16 | at(table, samples[s + 1]) << 8 | at(table, samples[s + 2]);
			} else {
				// Deeper samples keep their top 8 bits; at 16 bits the shift is 8.
				int shift = bpc - 8;
				rgb[outOfs + p] = 0xFF000000 | (samples[s] >> shift) << 16 | (samples[s + 1] >> shift) << 8 | (samples[s + 2] >> shift);
			}
		}
	}

	private static int at(int[] table, int sample) {
		// The index is clamped, so out-of-range samples read the table's first or last entry.
		return table[Math.min(Math.max(sample, 0), table.length - 1)];
	}
}
