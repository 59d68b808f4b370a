/*
 * Writes an m operator with its two coordinates; it overrides only writeTo, so replay and drawing
 * get nothing from it beyond the base class.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.objects.ContentWriter;

/**
 * m starting a path that has no segment when it is painted; it paints nothing.
 */
public class MoveTo extends ContentOperator {
	private double x;
	private double y;

	public MoveTo(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public void writeTo(ContentWriter out) {
		out.writeNumber(x);
		out.writeNumber(y);
		out.writeOperator("m");
	}
}
