package com.solvalio.pdf.content;

import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * A paint that fills areas: a pattern, a shading, or a flat colour.
 */
public interface PaintSource {
	/**
	 * Fills clip (current user space of context.graphics; null for the whole current clip). ptm
	 * is the CTM relative to the base space of the content, so that
	 * graphics.getTransform() == context.getPageTransform() · ptm.
	 */
	void paint(RenderContext context, Shape clip, AffineTransform ptm);
}
