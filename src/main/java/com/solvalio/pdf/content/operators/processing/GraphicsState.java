/*
 * Holds everything a content operator can change while a page or form is walked or drawn:
 * transforms, clip, colours, line style, transparency, text state and the resources fonts are
 * found in. copy() takes a snapshot for a save stack, duplicating only the matrices and the text
 * state and sharing everything else, which is why the setters here build new objects rather than
 * change shared ones. getStroke turns the line settings into a Java2D stroke.
 */
package com.solvalio.pdf.content.operators.processing;

import com.solvalio.graphics.colorspace.DeviceGrayColorSpace;
import com.solvalio.pdf.content.PaintSource;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.content.operators.LineWidth;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.transparency.SoftMask;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * The graphics state of content being walked or drawn. Fields are replaced, not changed in
 * place, except the matrices (ctm, text matrices), so copy() copies those.
 */
public class GraphicsState {
	/**
	 * The current transformation matrix, relative to baseMatrix.
	 */
	public AffineTransform ctm = new AffineTransform();
	/**
	 * Maps the base space of the content (page default space, or the space of the form XObject
	 * being drawn) to page default space.
	 */
	public AffineTransform baseMatrix = new AffineTransform();
	/**
	 * The clip in the space the ctm maps to, while content is walked (null = no clip). Drawing
	 * clips the Graphics2D instead.
	 */
	public Shape clipShape;
	/**
	 * DeviceGray with the component 0 makes the initial fill and stroke colour black.
	 */
	public ColorState fillColor = new ColorState(DeviceGrayColorSpace.getInstance());
	public ColorState strokeColor = new ColorState(DeviceGrayColorSpace.getInstance());
	public float[] fillComponents = { 0 };
	public float[] strokeComponents = { 0 };
	/**
	 * The last line width operator; null for the default width 1.
	 */
	public LineWidth lineWidth;
	public int lineCap;
	public int lineJoin;
	/**
	 * 10 is the initial miter limit; lineCap and lineJoin start at 0, butt and miter.
	 */
	public float miterLimit = 10;
	public float[] dashArray;
	public float dashPhase;
	public float fillAlpha = 1;
	public float strokeAlpha = 1;
	/**
	 * The blend mode name; null for Normal.
	 */
	public String blendMode;
	public SoftMask softMask;
	/**
	 * The soft mask drawn for the device (alpha), while a soft mask is set and content is drawn.
	 */
	public BufferedImage softMaskImage;
	public TextState textState = new TextState();
	public PdfResources resources;
	public FontLoader fontLoader;

	public GraphicsState() {
	}

	/**
	 * The state at the start of content with the given resources, whose base space the matrix
	 * maps to page space.
	 */
	public GraphicsState(PdfResources resources, FontLoader loader, AffineTransform baseMatrix) {
		this.resources = resources;
		this.fontLoader = loader;
		// Copied so that later changes to the caller's matrix do not move this state.
		this.baseMatrix = new AffineTransform(baseMatrix);
	}

	public GraphicsState copy() {
		GraphicsState g = new GraphicsState();
		g.ctm = new AffineTransform(ctm);
		g.baseMatrix = new AffineTransform(baseMatrix);
		g.clipShape = clipShape;
		g.fillColor = fillColor;
		g.strokeColor = strokeColor;
		// The component arrays and colour states are shared with the copy, so they must be
		// replaced, never written into, or a saved state changes too.
		g.fillComponents = fillComponents;
		g.strokeComponents = strokeComponents;
		g.lineWidth = lineWidth;
		g.lineCap = lineCap;
		g.lineJoin = lineJoin;
		g.miterLimit = miterLimit;
		g.dashArray = dashArray;
		g.dashPhase = dashPhase;
		g.fillAlpha = fillAlpha;
		g.strokeAlpha = strokeAlpha;
		g.blendMode = blendMode;
		g.softMask = softMask;
		g.softMaskImage = softMaskImage;
		// The text state carries the text matrices, so it is copied like ctm.
		g.textState = textState.copy();
		g.resources = resources;
		g.fontLoader = fontLoader;
		return g;
	}

	/**
	 * Maps the base space to the pattern target space. Patterns and shadings of a content stream
	 * are placed in its base space, so this is the identity; ptm carries the CTM.
	 */
	public AffineTransform getDeviceTransform() {
		return new AffineTransform();
	}

	public void setFillPaint(PaintSource paint) {
		// A new ColorState keeps states saved by copy(), which share the old one, from seeing the
		// pattern.
		fillColor = new ColorState(fillColor.colorSpace, paint);
	}

	public void setStrokePaint(PaintSource paint) {
		strokeColor = new ColorState(strokeColor.colorSpace, paint);
	}

	public float getLineWidth() {
		return lineWidth == null ? 1 : lineWidth.getLineWidth();
	}

	/**
	 * The stroke of the state in user space, scaled down by the given factor (1 for paths).
	 */
	public BasicStroke getStroke(double scale) {
		float[] dash = null;
		float sum = 0;
		if (dashArray != null && dashArray.length > 0) {
			dash = new float[dashArray.length];
			for (int i = 0; i < dash.length; i++) {
				// BasicStroke refuses negative lengths, so each entry is taken by its size and
				// divided by scale: with scale 4, a dash of 3 becomes 0.75.
				dash[i] = (float) (Math.abs(dashArray[i]) / scale);
				sum += dash[i];
			}
		}
		// PDF cap 1 is round and 2 projecting square, and any other value gives butt; joins map
		// the same way, 1 round and 2 bevel, else miter.
		int cap = lineCap == 1 ? BasicStroke.CAP_ROUND : lineCap == 2 ? BasicStroke.CAP_SQUARE : BasicStroke.CAP_BUTT;
		int join = lineJoin == 1 ? BasicStroke.JOIN_ROUND : lineJoin == 2 ? BasicStroke.JOIN_BEVEL : BasicStroke.JOIN_MITER;
		float width = (float) (Math.abs(getLineWidth()) / scale);
		// BasicStroke refuses a dash whose lengths are all zero, so such a pattern, like none,
		// gives a solid stroke. The miter limit is kept at least 1 and the width non-negative,
		// which BasicStroke also needs.
		if (sum <= 0)
			return new BasicStroke(width, cap, join, Math.max(1, miterLimit));
		return new BasicStroke(width, cap, join, Math.max(1, miterLimit), dash, (float) (dashPhase / scale));
	}
}
