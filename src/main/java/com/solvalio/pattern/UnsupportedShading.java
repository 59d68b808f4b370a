/*
 * Stands in for a shading type that is not implemented. Both the image path (render) and the
 * direct path (paintShape) paint the same cyclic blue-to-red gradient. The shading's transforms,
 * BBox and data are never consulted; the type number is kept only for the name.
 */
package com.solvalio.pattern;

import com.solvalio.graphics.colorspace.DeviceRgbColorSpace;
import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.objects.PdfDictionary;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;

/**
 * A shading of a type this library does not know. It is not interpolated; the area to be
 * shaded is filled with a fixed placeholder gradient.
 */
public class UnsupportedShading extends Shading {
	/**
	 * A cyclic blue-to-red gradient that repeats every 25 units along the diagonal.
	 */
	static final private GradientPaint placeholderPaint = new GradientPaint(new Point(0, 0), Color.blue, new Point(25, 25),
			Color.red, true);
	/**
	 * The ShadingType of the dictionary.
	 */
	private int meshType = 4;

	public UnsupportedShading(PdfDictionary sDict, int type) throws PDFException {
		super(sDict);
		// Overwrites the initial 4 with the real ShadingType.
		meshType = type;
	}
	
	@Override
	public void paintShape(RenderContext rc, Shape s) {
		// In the direct path, s is filled in the current graphics transform, with no BBox clipping
		// or override matrix.
		rc.graphics.setPaint(placeholderPaint);
		rc.graphics.fill(s);
	}

	@Override
	public BufferedImage render(Rectangle patch, AffineTransform matrix, AffineTransform inverse) throws NoninvertibleTransformException,
			PDFException {
		// The image exactly covers the patch. matrix and inverse are ignored, so the gradient
		// starts at the image's own origin and not at a point on the page.
		BufferedImage buffImg = new BufferedImage(patch.width, patch.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = buffImg.createGraphics();
		g.setPaint(placeholderPaint);
		
		// The whole patch is filled, and it is opaque because both gradient colors are opaque.
		g.fillRect(0, 0, patch.width, patch.height);
		return buffImg;
	}

	@Override
	public DeviceColorSpace getColorSpace() {
		// RGB, because the placeholder colors are RGB.
		return DeviceRgbColorSpace.getInstance();
	}

    @Override
	public String getShadingName() {
		// For example, type 5 gives "Unsupported shading type 5".
		return "Unsupported shading type " + meshType;
	}

}
