/*
 * Converts colours of a PDF ICCBased space to sRGB through an ICC_ColorSpace built from the
 * profile. Decoding and encoding stretch the base class's value across each component's profile
 * range. toRgb clamps the components into that range before asking the profile, and it caches the
 * last conversion per instance. writeSampleBytes leaves the components in the profile's space and
 * only reduces their depth to 8 bits.
 */
package com.solvalio.graphics.colorspace;

import com.solvalio.n.colorspace.PdfColorSpace;
import com.solvalio.n.colorspace.SampleConverter;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.util.Arrays;

/**
 * ICCBased: colours are converted through the embedded profile (java.awt.color).
 */
public class IccColorSpace extends PdfColorSpace {
	private ICC_ColorSpace colorSpace;
	/**
	 * Copy of the last colour passed to toRgb, with its packed result in lastRgb; both are read
	 * and written only inside the synchronized toRgb.
	 */
	private float[] lastColor;
	private int lastRgb;

	public IccColorSpace(ICC_Profile profile) {
		colorSpace = new ICC_ColorSpace(profile);
	}

	public ICC_ColorSpace getIccColorSpace() {
		return colorSpace;
	}

	@Override
	public ColorSpace getColorSpace() {
		return colorSpace;
	}

	@Override
	public String getName() {
		return "ICCBased"; //$NON-NLS-1$
	}

	@Override
	public int getComponentCount() {
		return colorSpace.getNumComponents();
	}

	@Override
	public float decodeSample(int sample, int bpc, int i) {
		// Scales the base class's decoded value by the width of the component's range and offsets
		// it by the minimum; for example 0.5 in a range of -128 to 127 gives -0.5.
		float min = colorSpace.getMinValue(i);
		return min + super.decodeSample(sample, bpc, i) * (colorSpace.getMaxValue(i) - min);
	}

	@Override
	public int encodeSample(float value, int i) {
		float min = colorSpace.getMinValue(i);
		// Inverse of decodeSample: the value is turned back into its position within the range
		// before the base class encodes it.
		return super.encodeSample((value - min) / (colorSpace.getMaxValue(i) - min), i);
	}

	/**
	 * Synchronized because the one-entry cache is shared; a repeat of the last colour returns the
	 * cached value without calling the profile.
	 */
	@Override
	public synchronized int toRgb(float[] color) {
		if (lastColor != null && Arrays.equals(lastColor, color)) {
			return lastRgb;
		}
		float[] in = new float[getComponentCount()];
		// Components beyond the end of the colour array stay 0 and extra ones are ignored; each
		// present one is clamped into the profile's range.
		for (int i = 0; i < in.length && i < color.length; i++) {
			in[i] = Math.min(Math.max(color[i], colorSpace.getMinValue(i)), colorSpace.getMaxValue(i));
		}
		float[] rgb = colorSpace.toRGB(in);
		// A copy is kept so later changes to the caller's array cannot make the cache match a
		// different colour.
		lastColor = color.clone();
		// Each sRGB value from 0 to 1 is rounded to 0..255 and packed as opaque ARGB; 0.5 becomes
		// 128 because 127.5 rounds up.
		lastRgb = 0xFF000000 | Math.round(rgb[0] * 255) << 16 | Math.round(rgb[1] * 255) << 8 | Math.round(rgb[2] * 255);
		return lastRgb;
	}

	/**
	 * The samples scaled to 8 bits: the profile's own components.
	 */
	@Override
	public void writeSampleBytes(int[] samples, int width, int height, int bpc, byte[] output, int outOfs) {
		int count = width * height * getComponentCount();
		for (int i = 0; i < count; i++) {
			// Up to 8 bits the sample goes through the expansion table for its depth; above that
			// the low bits are dropped, so a 16-bit 0xABCD becomes 0xAB. The count is pixels times
			// components, so samples must hold at least that many values.
			output[outOfs + i] = (byte) (bpc <= 8 ? SampleConverter.expansionTables[bpc][samples[i]]
					: samples[i] >> (bpc - 8));
		}
	}
}
