/*
 * Renders a radial shading that blends between two circles. The constructor reads Coords, Domain,
 * Extend and Function and precomputes 0-255 colors for both ends of the domain. render shares the
 * rows of the target among worker tasks through one atomic row counter. Each worker maps its
 * pixels into shading space and solves a quadratic for the blend parameter t. shadePoint writes
 * components and full alpha for pixels on a valid circle. The buffers are then converted to RGB
 * and merged into an ARGB image, and pixels no circle reaches stay transparent.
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
import com.solvalio.util.Diagnostics;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provides this shading type that defines a blend between two circles.
 */
public class RadialShading extends Shading {
	/**
	 * The center point of the start circle.
	 */
	private Point2D.Double startPoint;
	
	/**
	 * The radius of the start circle.
	 */
	private double startRadius;
	
	/**
	 * The center point of the end circle.
	 */
	private Point2D.Double endPoint;
	
	/**
	 * The radius of the end point
	 */
	private double endRadius;

	/**
	 * The domain over which the blend takes place.
	 */
	private float[] domain = new float[] { 0, 1 };

	/**
	 * The resulting color at the start point.
	 */
	private int[] startColors;
	
	/**
	 * The resulting color at the end point.
	 */
	private int[] endColors;

	/**
	 * Whether the blend extends beyond the start and the end circle.
	 */
	private boolean[] extend = new boolean[2];
	
	/**
	 * The colorspace in which the colors that we're blending exist.
	 */
	private DeviceColorSpace colorSpace;
	
	/**
	 * The function that takes a domain input value and produces a color output.
	 */
	private PdfFunction function;

	/**
	 * Creates a new radial shading.
	 * 
	 * @param dict The radial shading dictionary.
	 * @throws PDFException
	 */
	public RadialShading(PdfDictionary dict, FontLoader fontLoader, DeviceColorSpace colorSpace) throws PDFException {
		super(dict);
		this.colorSpace = colorSpace;
		// Coords holds six numbers: x0 y0 r0 for the start circle, then x1 y1 r1 for the end
		// circle.
		PdfArray coords = (PdfArray)dict.getResolved("Coords");
		startPoint = new Point2D.Double(CharUtils.toDouble(coords.getResolved(0)), CharUtils.toDouble(coords.getResolved(1)));
		startRadius = CharUtils.toDouble(coords.getResolved(2));
		endPoint = new Point2D.Double(CharUtils.toDouble(coords.getResolved(3)), CharUtils.toDouble(coords.getResolved(4)));
		endRadius = CharUtils.toDouble(coords.getResolved(5));
		
		// Without a Domain entry the blend parameter keeps its default range of 0 to 1.
		PdfArray domainArray = (PdfArray)dict.getResolved("Domain");
		if (domainArray != null) {
			domain[0] = CharUtils.toFloat(domainArray.getResolved(0));
			domain[1] = CharUtils.toFloat(domainArray.getResolved(1));
		}
		
		// Both flags default to false, so by default nothing is painted for t outside 0 to 1.
		PdfArray extendArray = (PdfArray)dict.getResolved("Extend");
		if (extendArray != null) {
			extend[0] = CharUtils.toBoolean(extendArray.getResolved(0), false);
			extend[1] = CharUtils.toBoolean(extendArray.getResolved(1), false);
		}
		
		// Get the function:
		function = PdfFunction.parseFunction(dict.getResolved("Function"), fontLoader);
		
		// Calculate the colors at the two ends:
		FunctionEvaluator evaluator = function.createEvaluator();
		// Each output is scaled by 255 and truncated; e.g. 0.5 gives 127. These end colors are
		// used only for extended pixels whose t lies outside 0 to 1.
		float[] components = evaluator.evaluate(new float[] { domain[0] }, null);
		startColors = new int[components.length];
		for (int i=0; i<components.length; i++) {
			startColors[i] = (int)(components[i] * 255f);
		}
		
		float[] endComponents = evaluator.evaluate(new float[] { domain[1] }, null);
		endColors = new int[endComponents.length];
		for (int i=0; i<endComponents.length; i++) {
			endColors[i] = (int)(endComponents[i] * 255f);
		}
	}

	@Override
	public BufferedImage render(Rectangle patternRect, AffineTransform pageTransform, AffineTransform imageTransform) throws NoninvertibleTransformException, PDFException {
		int[] colors = new int[patternRect.width * patternRect.height * colorSpace.getComponentCount()];
		byte[] alpha = new byte[patternRect.width * patternRect.height];
		
		Rectangle2D boundingBox = new Rectangle2D.Double(startPoint.x - startRadius, startPoint.y - startRadius, 2*startRadius, 2*startRadius);
		// The union of the two circles' squares contains every circle with t in 0..1. Unless the
		// shading is extended, only that area, mapped through pageTransform and cut to
		// patternRect, is scanned, and the rest keeps zero alpha.
		boundingBox.add(new Rectangle2D.Double(endPoint.x - endRadius, endPoint.y - endRadius, 2*endRadius, 2*endRadius));
		// An extended shading may paint anywhere.
		Rectangle bounds = extend[0] || extend[1] ? patternRect : pageTransform.createTransformedShape(boundingBox).getBounds().intersection(patternRect);
		
		// We use multiple threads to render this image.
		AtomicInteger nextRow = new AtomicInteger(bounds.y);
		// One task is started per pool slot; when there are fewer rows than tasks, the extra tasks
		// find the counter already past the end and return at once.
		int maxThreads = executor.getMaximumPoolSize();
		Future[] tasks = new Future[maxThreads];
		
		// Launch the workers:
		for (int i=0; i<maxThreads; i++)
			tasks[i] = executor.submit(new PixelWorker(nextRow, patternRect, bounds, imageTransform, colors, alpha));
		
		// Wait for them to finish:
		for (int i=0; i<maxThreads; i++)
			try {
				// get blocks until its task ends, so every row is written before the buffers are
				// read below.
				tasks[i].get();
			} catch (Throwable t) {
			}
		
		BufferedImage image = new BufferedImage(patternRect.width, patternRect.height, BufferedImage.TYPE_INT_ARGB);
		int[] binaryImage = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
		// Components were written as 0-255 values, pixel after pixel, over the full patternRect
		// size.
		colorSpace.convertToRgb(colors, patternRect.width, patternRect.height, 8, binaryImage, 0);
		
		for (int i=0; i<alpha.length; i++) {
			// Only 0 and (byte)255 are ever written to alpha, giving fully transparent or fully
			// opaque pixels after the shift.
			binaryImage[i] = (binaryImage[i] & 0xFFFFFF) | ((alpha[i]) << 24);
		}

		return image;
	}

	/**
	 * A thread worker that interpolates pixel values.
	 */
	private class PixelWorker implements Runnable {
		/**
		 * The caller passes patternRect as bounds and the scanned area as clip. bounds lays out
		 * the buffers, while clip limits the rows and columns visited.
		 */
		private Rectangle bounds;
		private Rectangle clip;
		private AffineTransform transform;
		private int[] colors;
		private byte[] alpha;
		private AtomicInteger nextRow;
		
		public PixelWorker(AtomicInteger nextRow, Rectangle bounds, Rectangle clip, AffineTransform transform, int[] colors, byte[] alpha) {
			this.nextRow = nextRow;
			this.bounds = bounds;
			this.clip = clip;
			this.transform = transform;
			this.colors = colors;
			this.alpha = alpha;
		}
		
		@Override
		public void run() {
			// a and the terms that depend only on the circles are computed once per worker; per
			// pixel only b and the constant term change.
			double x1x0sq = Math.pow(endPoint.x - startPoint.x, 2d);
			double y1y0sq = Math.pow(endPoint.y - startPoint.y, 2d);
			double r0sq = startRadius * startRadius;
			double r1r0sq = Math.pow(endRadius-startRadius, 2d);
			double c = 2 * startRadius * (endRadius - startRadius);
			double x0sq = startPoint.x * startPoint.x;
			double y0sq = startPoint.y * startPoint.y;
			double a = x1x0sq + y1y0sq - r1r0sq;

			// Each worker builds its own evaluator, so no evaluator is shared between threads.
			FunctionEvaluator evaluator = function.createEvaluator();
			Point pt = new Point();
			Point2D.Float tpt = new Point2D.Float();
			
			int comps = colorSpace.getComponentCount();
			// Rows are taken one at a time from the shared counter:
			for (int y = nextRow.getAndIncrement(); y < clip.height + clip.y; y = nextRow.getAndIncrement()) {
			    // This is the buffer index of the row's first clipped pixel; e.g. with bounds at
			    // (0,0), width 100 and clip.x 10, row 3 starts at 310. colIdx is that index times
			    // the component count.
			    int idx = ((y - this.bounds.y)) * this.bounds.width + (clip.x - this.bounds.x);
				int colIdx = idx * comps;
				for (int x = clip.x; x < clip.x + clip.width; x++) {
					pt.x = x;
					pt.y = y;
					// imageTransform maps the pixel's integer coordinates into the coordinate
					// space of Coords.
					transform.transform(pt, tpt);
					
					double x0px = tpt.x * tpt.x - 2 * tpt.x * startPoint.x + x0sq;
					double x1x0x0p = -2*(endPoint.x - startPoint.x) * (tpt.x - startPoint.x);
					double y0py = tpt.y * tpt.y - 2 * tpt.y * startPoint.y + y0sq;
					double y1y0y0p = -2 * (endPoint.y - startPoint.y) * (tpt.y - startPoint.y);
					// These follow from requiring |p - c(t)| = r(t) with c(t) = c0 + t(c1 - c0)
					// and r(t) = r0 + t(r1 - r0). That gives a = |c1-c0|^2 - (r1-r0)^2, b =
					// -2((c1-c0)·(p-c0) + r0(r1-r0)) and constant |p-c0|^2 - r0^2.
					double b = x1x0x0p + y1y0y0p - c;
					double cval = x0px + y0py - r0sq;
				
					try {
						shadePoint((float)a, (float)b, (float)cval, domain[0], domain[1], evaluator, colors, colIdx, alpha, idx);
					} catch (PDFException e) {
						// A failing evaluation is reported, and that pixel keeps whatever it held,
						// while the rest of the row goes on.
						Diagnostics.report(e);
					}
			
					colIdx += comps;
					idx++; 
				}
			}
		}
	}

	/**
	 * Shades a pixel at the given coordinates.
	 * 
	 * @param a The "a" coefficient (of ax^2 + bx + c) in the shape determination formula.
	 * @param b The "b" coefficient (of ax^2 + bx + c) in the shape determination formula.
	 * @param c The "c" coefficient (of ax^2 + bx + c) in the shape determination formula.
	 * @param tMin The minimum value of the domain.
	 * @param tMax The maximum value of the domain.
	 * @param evaluator The function evaluator from which to determine the color of a point.
	 * @param imageBuffer The array into which the colors are placed.
	 * @param idx The index to use when placing a color in the array.
	 * @param alphaBuffer The buffer holding all alpha values.
	 * @param aIdx The index to use when placing an alpha value.
	 * @throws PDFException
	 */
	private void shadePoint(float a, float b, float c, float tMin, float tMax, FunctionEvaluator evaluator, int[] imageBuffer, int idx, byte[] alphaBuffer, int aIdx) throws PDFException {
		float[] s = new float[1];
		int comps = colorSpace.getComponentCount();
		
		// Determine the point on the axis that this point maps to.  The particular root
		// we take is dependent upon the radii of the two circles.
		double b2mac = b*b - 4*a*c;
		// A negative discriminant means no circle passes through the point, so the pixel keeps
		// zero alpha.
		if (b2mac >= 0) {
			double t1 = (-b + Math.sqrt(b2mac)) / (2*a);
			double t2 = (-b - Math.sqrt(b2mac)) / (2*a);
			
			// The largest t whose circle has a radius of zero or more and lies in the domain or an
			// extended end wins.
			double[] roots = { Math.max(t1, t2), Math.min(t1, t2) };
			// Example: c0 = c1 = (0,0), r0 = 0, r1 = 10 and point (5,0) give a = -100, b = 0 and c
			// = 25, so the roots are ±0.5. 0.5 is tried first, its radius 5 is valid, and with
			// Domain [0 1] the function is evaluated at 0.5.
			for (double t : roots) {
				// A root is skipped if its circle has negative radius or it lies beyond an end
				// that is not extended; if both roots are skipped the pixel stays transparent.
				if (startRadius + t * (endRadius - startRadius) < 0 || (t > 1 && !extend[1]) || (t < 0 && !extend[0]))
					continue;
				if (t > 1 || t < 0) {
					// Outside 0..1 the precomputed end colors are used rather than evaluating the
					// function.
					putColors(t > 1 ? endColors : startColors, imageBuffer, idx, comps);
				} else {
					// Maps t linearly from 0..1 onto the domain; e.g. Domain [2 4] and t = 0.25
					// give 2.5.
					s[0] = (float)(t * (tMax - tMin) + tMin);
					putComponents(evaluator.evaluate(s, null), imageBuffer, idx, comps);
				}
				// Every painted pixel is fully opaque; there is no partial coverage.
				alphaBuffer[aIdx] = (byte)255;
				break;
			}
		}
	}

	/**
	 * Places up to comps function output components, scaled to 0-255, into the buffer.
	 */
	private static void putComponents(float[] components, int[] imageBuffer, int idx, int comps) {
		// Writes the smaller of the output count and the component count, and never past the
		// buffer end; e.g. 4 outputs into a 3-component space write 3 values.
		int n = Math.min(Math.min(components.length, comps), imageBuffer.length - idx);
		for (int i=0; i<n; i++)
			imageBuffer[idx + i] = (int)(components[i] * 255f);
	}

	/**
	 * Places up to comps color values into the buffer.
	 */
	private static void putColors(int[] colorValues, int[] imageBuffer, int idx, int comps) {
		// Uses the same bound as putComponents, applied to already scaled end colors.
		int n = Math.min(Math.min(colorValues.length, comps), imageBuffer.length - idx);
		for (int i=0; i<n; i++)
			imageBuffer[idx + i] = colorValues[i];
	}
		
	@Override
	public DeviceColorSpace getColorSpace() {
		return colorSpace;
	}

	@Override
	public String getShadingName() {
		return "Radial shading";
	}

}
