/*
 * Renders a function-based shading into an ARGB image covering a device-space patch. The
 * constructor reads the shading dictionary's Function, Domain, Matrix and BBox once. For each
 * patch pixel, render maps the pixel back through the caller's inverse transform and skips it if
 * it falls outside BBox. It then maps the point through the inverse of Matrix, skips it if it lies
 * outside Domain, and otherwise evaluates the function there. Component values are converted to
 * RGB by the colour space, and skipped pixels stay fully transparent.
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
import com.solvalio.pdf.support.PdfUtils;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Shading Handler for shading type #1
 */
public class FunctionBasedShading extends Shading {

	private DeviceColorSpace colorSpace;
	private PdfFunction function;
	/**
	 * Domain is {xmin, xmax, ymin, ymax}, defaulting to the unit square when the entry is missing
	 * or has fewer than four values.
	 */
	private double[] domain = new double[] { 0.0, 1.0, 0.0, 1.0 };
	private Rectangle2D bounds2;
	/**
	 * inverseMatrix starts as the same identity instance as matrix, so without a Matrix entry the
	 * shading-space mapping changes nothing.
	 */
	private AffineTransform matrix = new AffineTransform(), inverseMatrix = matrix;

	public FunctionBasedShading(PdfDictionary shading, FontLoader resources, DeviceColorSpace colorSpace) throws PDFException {
		super(shading);

		this.colorSpace = colorSpace;

		function = PdfFunction.parseFunction(shading.get("Function"), resources);

		PdfArray domainObj = (PdfArray) shading.get("Domain");
		if (domainObj != null && domainObj.size() >= 4) {
			domain[0] = CharUtils.toDouble(domainObj.get(0));
			domain[1] = CharUtils.toDouble(domainObj.get(1));
			domain[2] = CharUtils.toDouble(domainObj.get(2));
			domain[3] = CharUtils.toDouble(domainObj.get(3));
		}

		PdfArray mObj;
		try {
			mObj = (PdfArray) shading.get("Matrix");
			if (mObj != null && mObj.size() >= 6) {
				matrix = new AffineTransform(CharUtils.toDouble(mObj.get(0)), CharUtils.toDouble(mObj.get(1)), CharUtils.toDouble(mObj.get(2)), CharUtils.toDouble(mObj.get(3)),
						CharUtils.toDouble(mObj.get(4)), CharUtils.toDouble(mObj.get(5)));
				// If Matrix is singular, the empty catch leaves inverseMatrix as identity even
				// though matrix already holds the parsed values.
				inverseMatrix = matrix.createInverse();
			}
		} catch (NoninvertibleTransformException e) {
		}
		
		PdfArray bbox = (PdfArray) shading.get("BBox");
		// A null bounds2 means no BBox clipping is applied.
		bounds2 = bbox == null ? null : PdfUtils.toRectangle(bbox);
	}

	@Override
	public BufferedImage render(Rectangle patch, AffineTransform matrix, AffineTransform inverse) throws NoninvertibleTransformException,
			PDFException {

		FunctionEvaluator fc = function.createEvaluator();
		// Components are interleaved per pixel; t and a advance for every pixel, skipped or not,
		// so both indices stay aligned and skipped slots keep 0.
		int[] toneData = new int[patch.width * patch.height * colorSpace.getComponentCount()];
		byte[] alphaData = new byte[patch.width * patch.height];
		int tones = colorSpace.getComponentCount();

		int t = 0, a = 0;
		// The previous output array is passed back into evaluate on each call.
		float[] pout = null, p = new float[2], in = new float[2];

		for (int y = 0; y < patch.height; y++) {
			for (int x = 0; x < patch.width; x++) {
				// Uses the pixel's integer corner, e.g. patch.x 10 and x 2 give 12.
				p[0] = x + patch.x;
				p[1] = y + patch.y;
				
				inverse.transform(p, 0, in, 0, 1);

				if (bounds2 != null && !bounds2.contains(in[0], in[1])) {
					t += tones;
					a++;
					continue;
				}
					
				// Map into the shading's own coordinate space
				inverseMatrix.transform(in, 0, in, 0, 1);

				if (in[0] < domain[0] || in[0] > domain[1] || in[1] < domain[2] || in[1] > domain[3]) {
					t += tones;
					a++;
					continue;
				}

				pout = fc.evaluate(in, pout);

				// Function outputs beyond the colour space's component count are ignored.
				for (int i = 0; i < pout.length && i < tones; i++) {
					// Scaled into 8-bit samples of the colour space, clamped to its range.
					toneData[t + i] = colorSpace.encodeSample(pout[i], i);
				}

				alphaData[a++] = (byte) 0xff;
				t += tones;
			}
		}

		BufferedImage img = new BufferedImage(patch.width, patch.height, BufferedImage.TYPE_INT_ARGB);

		int[] target = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
		// The 8 is the bits per component, matching the samples written by encodeSample.
		colorSpace.convertToRgb(toneData, patch.width, patch.height, 8, target, 0);

		for (int i = 0; i < alphaData.length; i++) {
			// Keeps the converted RGB and replaces the alpha byte; masking with 0xFF stops the
			// signed byte -1 from sign-extending.
			target[i] = (target[i] & 0xFFFFFF) | ((0xFF & alphaData[i]) << 24);
		}

		return img;
	}

	@Override
	public DeviceColorSpace getColorSpace() {
		return colorSpace;
	}

	@Override
	public String getShadingName() {
		return "Function-based shading";
	}

}
