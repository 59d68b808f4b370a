package com.solvalio.shading;

import com.solvalio.graphics.color.ColorSpaces;
import com.solvalio.graphics.color.ColorSpace;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.render.RenderContext;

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
 * Gouraud-shaded triangle meshes. These are not interpolated; the area to be
 * shaded is filled with a fixed placeholder gradient.
 */
public class GouraudMeshShading extends ShadingBase {
	/**
	 * A cyclic blue-to-red gradient that repeats every 25 units along the diagonal.
	 */
	static final private GradientPaint placeholderPaint = new GradientPaint(new Point(0, 0), Color.blue, new Point(25, 25),
			Color.red, true);
	/**
	 * 4 is described as free-form, and any other type as lattice-form.
	 */
	private int meshType = 4;

	public GouraudMeshShading(PdfDictionary sDict, int type) throws PDFException {
		super(sDict);
		meshType = type;
	}
	
	/**
	 * invMatrix and dSize are not used. The shape is filled in the current graphics transform.
	 */
	public void paintShapeWithHint(RenderContext rc, Shape s, AffineTransform invMatrix, int dSize) {
		rc.graphics.setPaint(placeholderPaint);
		rc.graphics.fill(s);
	}
	
	@Override
	public void paintShape(RenderContext rc, Shape s) {
		rc.graphics.setPaint(placeholderPaint);
		rc.graphics.fill(s);
	}

	@Override
	public BufferedImage renderImage(Rectangle patch, AffineTransform matrix, AffineTransform inverse) throws NoninvertibleTransformException,
			PDFException {
		BufferedImage buffImg = new BufferedImage(patch.width, patch.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = buffImg.createGraphics();
		g.setPaint(placeholderPaint);
		
		// The whole patch is filled, and it is opaque because both gradient colors are opaque.
		g.fillRect(0, 0, patch.width, patch.height);
		return buffImg;
	}

	@Override
	public ColorSpace getColorSpace() {
		// RGB, because the placeholder colors are RGB.
		return ColorSpaces.getRgb();
	}

    @Override
	public String getDescription() {
		return (meshType == 4) ? "Free-form Gouraud-shaded triangle mesh" : "Lattice-form Gouraud-shaded triangle mesh";
	}

}
