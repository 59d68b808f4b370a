/*
 * Writes the d0 or d1 operator that starts a Type 3 glyph description, picking d1 exactly when a
 * bounding box was given.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.objects.ContentWriter;

import java.awt.geom.Rectangle2D;

/**
 * d0 / d1: the width (and for d1 the bounding box) of a Type 3 glyph.
 */
public class SetCharWidth extends ContentOperator {
	private double width;
	private Rectangle2D bounds;

	public SetCharWidth(double width) {
		this.width = width;
	}

	public SetCharWidth(double width, Rectangle2D bounds) {
		this.width = width;
		this.bounds = bounds;
	}

	public double getWidth() {
		return width;
	}

	/**
	 * The d1 box, or null for d0.
	 */
	public Rectangle2D getBounds() {
		return bounds;
	}

	@Override
	public void writeTo(ContentWriter out) {
		out.writeNumber(width);
		// The second operand is always 0; width 500 with a box from (0, -10) to (480, 700) writes
		// 500 0 0 -10 480 700 d1.
		out.writeNumber(0);
		if (bounds != null) {
			out.writeNumber(bounds.getMinX());
			out.writeNumber(bounds.getMinY());
			out.writeNumber(bounds.getMaxX());
			out.writeNumber(bounds.getMaxY());
		}
		out.writeOperator(bounds == null ? "d0" : "d1");
	}
}
