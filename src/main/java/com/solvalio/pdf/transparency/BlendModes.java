/*
 * Turns a PDF blend mode name into a Java2D Composite. Normal, Compatible and unknown names become
 * a plain SrcOver AlphaComposite; the other modes become a BlendComposite. For each pixel it reads
 * source and destination as sRGB ARGB, computes B(Cb, Cs) with blend, and mixes the result by the
 * class formula. The mode travels as its index in NAMES, which blend switches on, so the order of
 * NAMES and the numbers in blend must stay in step.
 */
package com.solvalio.pdf.transparency;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * The PDF blend modes as Java2D composites. A blended colour is
 * Cr = (1 - as/ar) Cb + as/ar ((1 - ab) Cs + ab B(Cb, Cs)), with ar = as + ab - as ab.
 */
public class BlendModes {
	/**
	 * The index is the mode number blend uses: 2 Multiply to 12 Exclusion work per channel, and 13
	 * Hue to 16 Luminosity work on all three channels together.
	 */
	private static final String[] NAMES = { "Normal", "Compatible", "Multiply", "Screen", "Overlay", "Darken", "Lighten", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			"ColorDodge", "ColorBurn", "HardLight", "SoftLight", "Difference", "Exclusion", "Hue", "Saturation", "Color", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			"Luminosity" }; //$NON-NLS-1$

	/**
	 * The index of the mode in NAMES (a leading slash is ignored), or -1.
	 */
	private static int indexOf(String name) {
		// Names match exactly and case-sensitively; null matches nothing and gives -1.
		if (name != null && name.startsWith("/")) { //$NON-NLS-1$
			name = name.substring(1);
		}
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public static boolean isValidBlendMode(String name) {
		return indexOf(name) >= 0;
	}

	/**
	 * The composite that paints with this blend mode and constant alpha; Normal, Compatible and
	 * unknown names paint SrcOver.
	 */
	public static Composite getComposite(String mode, float alpha) {
		int index = indexOf(mode);
		// Also covers -1, so an unknown name falls back to normal painting instead of reaching
		// blend.
		if (index <= 1) {
			return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
		}
		return new BlendComposite(index, alpha);
	}

	private static class BlendComposite implements Composite {
		private final int mode;
		private final float alpha;

		BlendComposite(int mode, float alpha) {
			this.mode = mode;
			this.alpha = alpha;
		}

		@Override
		public CompositeContext createContext(final ColorModel srcColorModel, final ColorModel dstColorModel, RenderingHints hints) {
			return new CompositeContext() {
				@Override
				public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
					// Only the overlap of the two rasters is composed.
					int w = Math.min(src.getWidth(), dstIn.getWidth());
					int h = Math.min(src.getHeight(), dstIn.getHeight());
					// Passing s and d back to getDataElements lets it fill the same arrays instead
					// of allocating new ones for each pixel.
					Object s = null;
					Object d = null;
					float[] cs = new float[3];
					float[] cb = new float[3];
					float[] b = new float[3];
					for (int y = 0; y < h; y++) {
						for (int x = 0; x < w; x++) {
							s = src.getDataElements(src.getMinX() + x, src.getMinY() + y, s);
							d = dstIn.getDataElements(dstIn.getMinX() + x, dstIn.getMinY() + y, d);
							int sp = srcColorModel.getRGB(s);
							int dp = dstColorModel.getRGB(d);
							// The pixel alpha is scaled by the constant alpha: pixel alpha 255
							// with alpha 0.5 gives 0.5.
							float as = (sp >>> 24) / 255f * alpha;
							// A fully transparent source leaves the destination pixel unchanged.
							// It also keeps ar above 0 for the divisions below.
							if (as == 0) {
								dstOut.setDataElements(dstOut.getMinX() + x, dstOut.getMinY() + y, d);
								continue;
							}
							float ab = (dp >>> 24) / 255f;
							unpack(sp, cs);
							unpack(dp, cb);
							blend(mode, cb, cs, b);
							float ar = as + ab - as * ab;
							int rgb = 0;
							for (int c = 0; c < 3; c++) {
								// Worked example: Multiply with cs 0.5, cb 0.8, as 0.5 and ab 1
								// gives ar 1, B 0.4 and v = 0.5 * 0.8 + 0.5 * 0.4 = 0.6, stored as
								// 153.
								float v = (1 - as / ar) * cb[c] + as / ar * ((1 - ab) * cs[c] + ab * b[c]);
								rgb = rgb << 8 | Math.round(Math.min(Math.max(v, 0), 1) * 255);
							}
							rgb |= Math.round(ar * 255) << 24;
							// The ARGB result is turned back into the destination colour model's
							// pixel layout.
							dstOut.setDataElements(dstOut.getMinX() + x, dstOut.getMinY() + y, dstColorModel.getDataElements(rgb, null));
						}
					}
				}

				@Override
				public void dispose() {
				}
			};
		}
	}

	private static void unpack(int argb, float[] c) {
		c[0] = ((argb >> 16) & 0xFF) / 255f;
		c[1] = ((argb >> 8) & 0xFF) / 255f;
		c[2] = (argb & 0xFF) / 255f;
	}

	/**
	 * B(Cb, Cs) of the blend mode with index mode into result.
	 */
	static void blend(int mode, float[] cb, float[] cs, float[] result) {
		// In these modes base supplies the luminosity and other supplies the hue and saturation;
		// the two swap for Luminosity (16).
		if (mode >= 13) {
			// Non-separable modes
			float[] base = mode == 16 ? cs : cb;
			float[] other = mode == 16 ? cb : cs;
			if (mode == 13) {
				setLum(setSat(cs, sat(cb)), lum(cb), result);
			} else if (mode == 14) {
				setLum(setSat(cb, sat(cs)), lum(cb), result);
			} else {
				setLum(other, lum(base), result);
			}
			return;
		}
		for (int c = 0; c < 3; c++) {
			float b = cb[c];
			float s = cs[c];
			float r;
			switch (mode) {
			case 2: // Multiply
				r = b * s;
				break;
			case 3: // Screen
				r = b + s - b * s;
				break;
			case 4: // Overlay = HardLight with the operands swapped
				r = hardLight(s, b);
				break;
			case 5: // Darken
				r = Math.min(b, s);
				break;
			case 6: // Lighten
				r = Math.max(b, s);
				break;
			case 7: // ColorDodge
				// A source of 1 would divide by zero, so it gives 1; a black backdrop stays black.
				r = b == 0 ? 0 : s >= 1 ? 1 : Math.min(1, b / (1 - s));
				break;
			case 8: // ColorBurn
				// A source of 0 would divide by zero, so it gives 0; a white backdrop stays white.
				r = b >= 1 ? 1 : s <= 0 ? 0 : 1 - Math.min(1, (1 - b) / s);
				break;
			case 9: // HardLight
				r = hardLight(b, s);
				break;
			case 10: // SoftLight
				if (s <= 0.5f) {
					r = b - (1 - 2 * s) * b * (1 - b);
				} else {
					// The two forms of D meet at b 0.25: ((4 - 12) * 0.25 + 4) * 0.25 = 0.5 =
					// sqrt(0.25).
					float d = b <= 0.25f ? ((16 * b - 12) * b + 4) * b : (float) Math.sqrt(b);
					r = b + (2 * s - 1) * (d - b);
				}
				break;
			case 11: // Difference
				r = Math.abs(b - s);
				break;
			// Mode 12 arrives here.
			default: // Exclusion
				r = b + s - 2 * b * s;
				break;
			}
			result[c] = r;
		}
	}

	private static float hardLight(float b, float s) {
		// This is Multiply with 2s at or below the midpoint and Screen with 2s - 1 above it: b 0.6
		// and s 0.75 give 0.6 + 0.5 - 0.3 = 0.8.
		return s <= 0.5f ? b * 2 * s : b + (2 * s - 1) - b * (2 * s - 1);
	}

	private static float lum(float[] c) {
		return 0.3f * c[0] + 0.59f * c[1] + 0.11f * c[2];
	}

	private static float sat(float[] c) {
		return Math.max(c[0], Math.max(c[1], c[2])) - Math.min(c[0], Math.min(c[1], c[2]));
	}

	private static void setLum(float[] c, float l, float[] result) {
		// Shifts every channel by the same amount to reach luminosity l. The loop below then pulls
		// channels that fall outside 0..1 back toward lr, scaling around it, so the luminosity
		// stays lr.
		float d = l - lum(c);
		for (int i = 0; i < 3; i++) {
			result[i] = c[i] + d;
		}
		float lr = lum(result);
		float n = Math.min(result[0], Math.min(result[1], result[2]));
		float x = Math.max(result[0], Math.max(result[1], result[2]));
		for (int i = 0; i < 3; i++) {
			if (n < 0) {
				result[i] = lr + (result[i] - lr) * lr / (lr - n);
			}
			if (x > 1) {
				result[i] = lr + (result[i] - lr) * (1 - lr) / (x - lr);
			}
		}
	}

	private static float[] setSat(float[] c, float s) {
		float max = Math.max(c[0], Math.max(c[1], c[2]));
		float min = Math.min(c[0], Math.min(c[1], c[2]));
		float[] r = new float[3];
		for (int i = 0; i < 3; i++) {
			// Stretches the channels so that max becomes s and min becomes 0; a grey input (max
			// equal to min) gives 0, 0, 0.
			r[i] = max > min ? (c[i] - min) * s / (max - min) : 0;
		}
		return r;
	}
}
