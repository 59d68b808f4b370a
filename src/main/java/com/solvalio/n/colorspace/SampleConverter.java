/*
 * Holds static sample helpers for the colour spaces: bit-depth expansion tables, band offsets, and
 * tint-transform mapping with a key cache. It also converts ARGB into another Java colour space
 * and spaces out pixels for alpha. mapSamples feeds convertToColorSpace, which hands 8-bit
 * alternate samples to the alternate space's writeSamplesWithColorSpace.
 */
package com.solvalio.n.colorspace;

import com.solvalio.n.function.FunctionEvaluator;
import com.solvalio.n.function.PdfFunction;
import com.solvalio.pdf.PDFException;

import java.awt.color.ColorSpace;

/**
 * Sample helpers shared by the colour spaces: widening of small samples to 8 bits, mapping samples
 * through a tint transform into an alternate space, and byte layouts.
 */
public class SampleConverter {
	/**
	 * expansionTables[bpc][sample] is the 8-bit value of a sample of bpc (1, 2, 4 or 8) bits.
	 */
	public static final int[][] expansionTables = new int[9][];

	static {
		// Index 0 stays null, and bpc 3, 5, 6 and 7 also get tables. Integer division floors, so
		// for bpc 2 the samples 0..3 map to 0, 85, 170, 255, and for bpc 3 sample 1 maps to 36.
		for (int bpc = 1; bpc <= 8; bpc++) {
			int max = (1 << bpc) - 1;
			expansionTables[bpc] = new int[max + 1];
			for (int s = 0; s <= max; s++) {
				expansionTables[bpc][s] = s * 255 / max;
			}
		}
	}

	/**
	 * Band offsets 0..n-1 for an interleaved raster of n bands.
	 */
	public static int[] bandOffsets(int n) {
		int[] offsets = new int[n];
		for (int i = 0; i < n; i++) {
			offsets[i] = i;
		}
		return offsets;
	}

	/**
	 * Runs every pixel's inCount samples through the tint transform and returns 8-bit samples of
	 * the alternate space (alternate.getComponentCount() per pixel). Repeated colours come from
	 * the cache.
	 */
	public static int[] mapSamples(int[] samples, int width, int height, int bpc, int inCount, PdfFunction function,
			DeviceColorSpace alternate, ColorSampleCache cache) throws PDFException {
		int outCount = alternate.getComponentCount();
		int pixels = width * height;
		int[] result = new int[pixels * outCount];
		FunctionEvaluator eval = function.createEvaluator();
		float[] in = new float[inCount];
		float[] out = null;
		float max = (1 << bpc) - 1;
		// The key holds inCount * bpc sample bits plus 6 bits of bpc. Caching only when the sample
		// part fits in 58 bits keeps the whole key within 64 bits, so inputs whose samples fit in
		// bpc bits never share a key. Four 8-bit inputs (32 bits) are cached; eight (64 bits) are
		// not.
		boolean cacheable = inCount * bpc <= 58;
		for (int p = 0; p < pixels; p++) {
			long key = 0;
			for (int i = 0; i < inCount; i++) {
				// For two 8-bit samples 0x12 and 0x34 the key becomes 0x1234. After the shift by 6
				// with bpc 8 in the low bits it is 0x48D08.
				key = (key << bpc) | samples[p * inCount + i];
			}
			key = (key << 6) | bpc;
			int[] mapped = cacheable ? cache.get(key) : null;
			if (mapped == null) {
				for (int i = 0; i < inCount; i++) {
					in[i] = samples[p * inCount + i] / max;
				}
				// out is reused from pixel to pixel, and evaluate returns a new array when the
				// length differs.
				out = eval.evaluate(in, out);
				mapped = new int[outCount];
				// If the function returns fewer values than outCount, the rest stay 0. Extra
				// values are ignored.
				for (int i = 0; i < outCount && i < out.length; i++) {
					mapped[i] = alternate.encodeSample(out[i], i);
				}
				if (cacheable) {
					cache.put(key, mapped);
				}
			}
			// A cached array is only copied out and never written, so one entry can serve many
			// pixels.
			System.arraycopy(mapped, 0, result, p * outCount, outCount);
		}
		return result;
	}

	/**
	 * Maps the samples through the tint transform into the alternate space and writes them as
	 * 8-bit components of outputCS.
	 */
	public static void convertToColorSpace(int[] samples, int width, int height, int bpc, byte[] output, int outOfs,
			int inCount, DeviceColorSpace alternate, PdfFunction function, ColorSpace outputCS) throws PDFException {
		// Each call gets a new 256-entry cache, so repeated colours are found only within this one
		// image.
		int[] mapped = mapSamples(samples, width, height, bpc, inCount, function, alternate, new ColorSampleCache(256));
		// mapped holds encodeSample output of 8 bits per component, hence bpc 8.
		alternate.writeSamplesWithColorSpace(mapped, width, height, 8, output, outOfs, outputCS);
	}

	/**
	 * Writes ARGB pixels as 8-bit components of cs.
	 */
	static void rgbToColorSpace(int[] rgb, byte[] output, int outOfs, ColorSpace cs) {
		int n = cs.getNumComponents();
		float[] c = new float[3];
		for (int p = 0; p < rgb.length; p++) {
			c[0] = ((rgb[p] >> 16) & 0xFF) / 255f;
			c[1] = ((rgb[p] >> 8) & 0xFF) / 255f;
			c[2] = (rgb[p] & 0xFF) / 255f;
			float[] v = cs.fromRGB(c);
			for (int i = 0; i < n; i++) {
				float min = cs.getMinValue(i);
				// Each component is scaled from the space's min..max range to 0..255. For example,
				// with min -128 and max 127, a value of 0 becomes 128.
				output[outOfs++] = (byte) Math.round((v[i] - min) / (cs.getMaxValue(i) - min) * 255);
			}
		}
	}

	/**
	 * Copies pixels of n bytes each, leaving one free byte after each pixel (for alpha).
	 */
	static void spread(byte[] packed, int n, byte[] output, int outOfs) {
		// For a 6-byte packed array with n = 3, the pixels land at output bytes 0..2 and 4..6 from
		// outOfs. Bytes 3 and 7 keep their old values, so output needs n + 1 bytes per pixel.
		for (int s = 0; s < packed.length; s += n) {
			System.arraycopy(packed, s, output, outOfs, n);
			outOfs += n + 1;
		}
	}
}
