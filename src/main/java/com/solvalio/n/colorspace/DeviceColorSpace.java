/*
 * Converts colours and image samples of a PDF colour space into sRGB ARGB ints or into byte
 * rasters of a Java colour space. Subclasses supply getName, getComponentCount and toRgb. Every
 * sample path funnels through convertSamplesToRgb, which decodes each pixel with decodeSample and
 * calls toRgb. The byte writers build on it: writeRgbBytesPlain packs three bytes per pixel, and
 * writeSampleBytes and the Flagged variants default to it. convertToNative and convertToBase pick
 * the layout from getColorSpace() and can leave a spare byte after each pixel for alpha.
 */
package com.solvalio.n.colorspace;

import com.solvalio.graphics.colorspace.DeviceRgbColorSpace;
import com.solvalio.pdf.PDFException;

import java.awt.color.ColorSpace;

/**
 * The base of every PDF colour space. Colours are float components (0..1 for the device spaces);
 * image and shading samples are ints, one per component and pixel, of bpc bits each. Everything
 * is rendered through sRGB unless getColorSpace() names another Java colour space (ICC).
 */
public abstract class DeviceColorSpace {
	/**
	 * The Java colour space of the bytes that convertToBase writes.
	 */
	public static final ColorSpace BASE_COLOR_SPACE = ColorSpace.getInstance(ColorSpace.CS_sRGB);

	/**
	 * The colour space used where none is given (DeviceRGB).
	 */
	public static DeviceColorSpace getDefault() {
		return DeviceRgbColorSpace.getInstance();
	}

	public abstract String getName();

	public String describe() {
		return getName();
	}

	public abstract int getComponentCount();

	public int getNumComponents() {
		return getComponentCount();
	}

	/**
	 * The colour as an ARGB int (alpha 0xFF, or 0 for a colour that paints nothing).
	 */
	public abstract int toRgb(float[] color);

	public int toRGB(float[] color) {
		return toRgb(color);
	}

	/**
	 * The colour in the components of the device space it finally lands in; here sRGB components.
	 */
	public float[] toDeviceComponents(float[] color) throws PDFException {
		// toRgb packs R into bits 16..23, G into 8..15 and B into 0..7. Each byte is scaled back
		// to 0..1, so 0xFF8000 gives {1, about 0.502, 0}, and the alpha byte is discarded.
		int rgb = toRgb(color);
		return new float[] { ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f };
	}

	/**
	 * The Java colour space of the bytes writeSampleBytes and convertToNative write.
	 */
	public ColorSpace getColorSpace() throws PDFException {
		return BASE_COLOR_SPACE;
	}

	/**
	 * The alternate space of a Separation or DeviceN space; null for the others.
	 */
	public DeviceColorSpace getAlternateColorSpace() {
		return null;
	}

	/**
	 * The initial colour a content stream gets when it selects this space (all zero here).
	 */
	public float[] getDefaultDecode() {
		// The array is new on each call, so callers may change it. Its length always equals
		// getComponentCount().
		return new float[getComponentCount()];
	}

	/**
	 * Component i of a colour from a sample of bpc bits (0..1 here).
	 */
	public float decodeSample(int sample, int bpc, int i) {
		// With bpc 8, sample 255 gives 1 and sample 128 gives about 0.502. With bpc 1, samples 0
		// and 1 give 0 and 1. The index i is ignored here.
		return sample / (float) ((1 << bpc) - 1);
	}

	/**
	 * The 8-bit sample that decodeSample(sample, 8, i) turns into value.
	 */
	public int encodeSample(float value, int i) {
		// The value is clamped to 0..1 first, so 1.2 gives 255 and -0.1 gives 0. A value of 0.5
		// gives 127.5, which Math.round rounds up to 128.
		return Math.round(Math.min(Math.max(value, 0), 1) * 255);
	}

	/**
	 * Converts width * height pixels of samples to ARGB ints, written from rgb[outOfs] on.
	 */
	public void convertSamplesToRgb(int[] samples, int width, int height, int bpc, int[] rgb, int outOfs)
			throws PDFException {
		int n = getComponentCount();
		float[] color = new float[n];
		int pixels = width * height;
		int last = 0;
		boolean hasLast = false;
		// s is the index of the first sample of pixel p. samples must hold at least width * height
		// * n ints from index 0.
		for (int p = 0, s = 0; p < pixels; p++, s += n) {
			// A pixel whose samples equal the previous pixel's reuses last and skips decodeSample
			// and toRgb, so a run of 100 identical pixels is converted once. samples[s + i - n] is
			// read only when hasLast is set, which is never the case at p = 0, so the index stays
			// in bounds.
			boolean same = hasLast;
			for (int i = 0; i < n && same; i++) {
				same = samples[s + i] == samples[s + i - n];
			}
			if (!same) {
				for (int i = 0; i < n; i++) {
					color[i] = decodeSample(samples[s + i], bpc, i);
				}
				last = toRgb(color);
				hasLast = true;
			}
			rgb[outOfs + p] = last;
		}
	}

	/**
	 * This method is final, so every caller reaches convertSamplesToRgb, which is the method
	 * subclasses override.
	 */
	public final void convertToRgb(int[] samples, int width, int height, int bpc, int[] rgb, int outOfs)
			throws PDFException {
		convertSamplesToRgb(samples, width, height, bpc, rgb, outOfs);
	}

	/**
	 * Writes three sRGB bytes per pixel.
	 */
	public void writeRgbBytesPlain(int[] samples, int width, int height, int bpc, byte[] output, int outOfs)
			throws PDFException {
		// A full ARGB buffer of width * height ints is built first. output must have 3 * width *
		// height bytes from outOfs.
		int[] rgb = new int[width * height];
		convertSamplesToRgb(samples, width, height, bpc, rgb, 0);
		for (int p = 0; p < rgb.length; p++) {
			// The byte cast keeps only the low 8 bits, so each write takes one channel and alpha
			// is never written.
			output[outOfs++] = (byte) (rgb[p] >> 16);
			output[outOfs++] = (byte) (rgb[p] >> 8);
			output[outOfs++] = (byte) rgb[p];
		}
	}

	/**
	 * Like writeRgbBytesPlain; allowUnsafe lets a space write an approximation where the exact
	 * conversion is not available instead of failing.
	 */
	public void writeRgbBytesFlagged(int[] samples, int width, int height, int bpc, byte[] output, int outOfs,
			boolean allowUnsafe) throws PDFException {
		// allowUnsafe has no effect in this default.
		writeRgbBytesPlain(samples, width, height, bpc, output, outOfs);
	}

	/**
	 * Writes the pixels as 8-bit components of getColorSpace().
	 */
	public void writeSampleBytes(int[] samples, int width, int height, int bpc, byte[] output, int outOfs)
			throws PDFException {
		// This matches getColorSpace() only while it returns sRGB. A subclass that returns another
		// space there must override this method as well.
		writeRgbBytesPlain(samples, width, height, bpc, output, outOfs);
	}

	public void writeSampleBytesFlagged(int[] samples, int width, int height, int bpc, byte[] output, int outOfs,
			boolean allowUnsafe) throws PDFException {
		writeSampleBytes(samples, width, height, bpc, output, outOfs);
	}

	/**
	 * Writes the pixels as 8-bit components of outputCS.
	 */
	public void writeSamplesWithColorSpace(int[] samples, int width, int height, int bpc, byte[] output, int outOfs,
			ColorSpace outputCS) throws PDFException {
		// The check uses equals, so an equal space instance also takes the direct path. Otherwise
		// the pixels are reduced to sRGB ARGB first and then converted with fromRGB.
		if (outputCS.equals(getColorSpace())) {
			writeSampleBytes(samples, width, height, bpc, output, outOfs);
			return;
		}
		int[] rgb = new int[width * height];
		convertSamplesToRgb(samples, width, height, bpc, rgb, 0);
		SampleConverter.rgbToColorSpace(rgb, output, outOfs, outputCS);
	}

	/**
	 * Writes bytes of getColorSpace(), leaving one byte per pixel free for alpha when withAlpha.
	 */
	public void convertToNative(int[] samples, int width, int height, int bpc, byte[] output, int outOfs,
			boolean withAlpha) throws PDFException {
		// This is an identity comparison: only the shared BASE_COLOR_SPACE instance takes the sRGB
		// path.
		if (getColorSpace() == BASE_COLOR_SPACE) {
			convertToBase(samples, width, height, bpc, output, outOfs, withAlpha);
			return;
		}
		// Each pixel has n components, so with withAlpha the output needs n + 1 bytes per pixel.
		int n = getColorSpace().getNumComponents();
		if (!withAlpha) {
			writeSampleBytes(samples, width, height, bpc, output, outOfs);
			return;
		}
		// writeSampleBytes writes pixels back to back, so its bytes go to a temporary buffer and
		// are then spread with a gap after each pixel.
		byte[] tmp = new byte[width * height * n];
		writeSampleBytes(samples, width, height, bpc, tmp, 0);
		SampleConverter.spread(tmp, n, output, outOfs);
	}

	/**
	 * Writes sRGB bytes (BASE_COLOR_SPACE), leaving one byte per pixel free for alpha when
	 * withAlpha.
	 */
	public void convertToBase(int[] samples, int width, int height, int bpc, byte[] output, int outOfs,
			boolean withAlpha) throws PDFException {
		// allowUnsafe is passed as true, so a subclass may write an approximation here instead of
		// failing.
		if (!withAlpha) {
			writeRgbBytesFlagged(samples, width, height, bpc, output, outOfs, true);
			return;
		}
		// With alpha the output takes 4 bytes per pixel: RGB, then one byte that spread leaves
		// untouched. For example, pixel 1 starts at outOfs + 4.
		byte[] tmp = new byte[width * height * 3];
		writeRgbBytesFlagged(samples, width, height, bpc, tmp, 0, true);
		SampleConverter.spread(tmp, 3, output, outOfs);
	}
}
