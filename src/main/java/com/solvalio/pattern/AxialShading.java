/*
 * Parses an axial shading dictionary and rasterises it for a pattern rectangle. The constructor
 * reads Coords, the optional Domain and Extend and the function. render samples the function at
 * evenly spaced points into a table of 8-bit components, projects each pixel centre onto the axis
 * and copies the nearest table entry. It then converts all pixels to ARGB through the colour
 * space, setting alpha 0 where nothing is painted.
 */
package com.solvalio.pattern;

import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.n.function.FunctionEvaluator;
import com.solvalio.n.function.PdfFunction;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.support.CharUtils;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Shading type 2: a blend along the axis from (x0, y0) to (x1, y1); lines perpendicular to the
 * axis have one colour. Extend continues the end colours beyond the axis ends.
 */
public class AxialShading extends Shading {
	/**
	 * Number of colours precomputed along the axis.
	 */
	private static final int STEPS = 1024;

	private double x0, y0, x1, y1;
	/**
	 * Domain defaults to [0, 1], and both Extend flags default to false.
	 */
	private float[] domain = new float[] { 0, 1 };
	private boolean[] extend = new boolean[2];
	private DeviceColorSpace colorSpace;
	private PdfFunction function;

	public AxialShading(PdfDictionary dict, FontLoader fontLoader, DeviceColorSpace colorSpace) throws PDFException {
		super(dict);
		this.colorSpace = colorSpace;
		PdfArray coords = (PdfArray) dict.getResolved("Coords");
		x0 = CharUtils.toDouble(coords.getResolved(0));
		y0 = CharUtils.toDouble(coords.getResolved(1));
		x1 = CharUtils.toDouble(coords.getResolved(2));
		y1 = CharUtils.toDouble(coords.getResolved(3));
		PdfArray domainArray = (PdfArray) dict.getResolved("Domain");
		if (domainArray != null) {
			domain = CharUtils.toFloatArray(domainArray);
		}
		PdfArray extendArray = (PdfArray) dict.getResolved("Extend");
		if (extendArray != null) {
			extend[0] = CharUtils.toBoolean(extendArray.getResolved(0), false);
			extend[1] = CharUtils.toBoolean(extendArray.getResolved(1), false);
		}
		function = PdfFunction.parseFunction(dict.getResolved("Function"), fontLoader);
	}

	@Override
	public BufferedImage render(Rectangle patternRect, AffineTransform pageTransform, AffineTransform imageTransform)
			throws NoninvertibleTransformException, PDFException {
		int comps = colorSpace.getComponentCount();
		// Colour samples at STEPS + 1 points along the axis
		int[] table = new int[(STEPS + 1) * comps];
		FunctionEvaluator evaluator = function.createEvaluator();
		float[] in = new float[1];
		float[] out = null;
		for (int i = 0; i <= STEPS; i++) {
			// t runs from Domain[0] to Domain[1]. With Domain [0, 1], entry 512 is evaluated at
			// 0.5.
			in[0] = domain[0] + (domain[1] - domain[0]) * i / STEPS;
			out = evaluator.evaluate(in, out);
			// Components the function doesn't return stay 0, and encodeSample clamps each value to
			// 0..255.
			for (int c = 0; c < comps && c < out.length; c++) {
				table[i * comps + c] = colorSpace.encodeSample(out[c], c);
			}
		}

		int w = patternRect.width;
		int h = patternRect.height;
		int[] colors = new int[w * h * comps];
		byte[] alpha = new byte[w * h];
		double dx = x1 - x0;
		double dy = y1 - y0;
		double len2 = dx * dx + dy * dy;
		double[] pt = new double[2];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				pt[0] = patternRect.x + x + 0.5;
				pt[1] = patternRect.y + y + 0.5;
				// The pixel centre is transformed in place by imageTransform into the coordinates
				// of Coords.
				imageTransform.transform(pt, 0, pt, 0, 1);
				// t is the projection onto the axis: 0 at (x0, y0) and 1 at (x1, y1). For the axis
				// (0, 0) to (10, 0), the point (2.5, 7) gives t = 0.25. A zero-length axis puts
				// every pixel at t = 0.
				double t = len2 == 0 ? 0 : ((pt[0] - x0) * dx + (pt[1] - y0) * dy) / len2;
				// Outside the axis, a pixel is skipped unless its Extend flag is set, leaving its
				// colours 0 and alpha 0.
				if (t < 0) {
					if (!extend[0]) {
						continue;
					}
					t = 0;
				} else if (t > 1) {
					if (!extend[1]) {
						continue;
					}
					t = 1;
				}
				int p = y * w + x;
				// Rounding picks the nearest of STEPS + 1 entries, so t = 0.25 uses entry 256.
				System.arraycopy(table, (int) Math.round(t * STEPS) * comps, colors, p * comps, comps);
				alpha[p] = (byte) 255;
			}
		}

		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int[] argb = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		// bpc is 8 because the table holds encodeSample output. Skipped pixels are converted too,
		// and their alpha is set to 0 below.
		colorSpace.convertToRgb(colors, w, h, 8, argb, 0);
		for (int i = 0; i < alpha.length; i++) {
			// Replaces whatever alpha toRgb produced with the coverage byte, so skipped pixels get
			// 0 and painted pixels get 255.
			argb[i] = (argb[i] & 0xFFFFFF) | ((alpha[i] & 0xFF) << 24);
		}
		return image;
	}

	@Override
	public DeviceColorSpace getColorSpace() {
		return colorSpace;
	}

	@Override
	public String getShadingName() {
		return "Axial shading";
	}
}
