/*
 * Writes the flatness tolerance as the i operator; it overrides only writeTo, so the value is kept
 * just for writing back.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.objects.ContentWriter;

/**
 * i: the flatness tolerance. Java 2D flattens curves itself, so drawing ignores it.
 */
public class SetFlatness extends ContentOperator {
	private double flatness;

	public SetFlatness(double flatness) {
		this.flatness = flatness;
	}

	@Override
	public void writeTo(ContentWriter out) {
		out.writeNumber(flatness);
		out.writeOperator("i");
	}
}
