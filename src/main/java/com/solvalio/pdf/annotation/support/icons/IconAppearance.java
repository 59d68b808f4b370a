package com.solvalio.pdf.annotation.support.icons;

import com.solvalio.pdf.support.AppearanceStreamBuilder;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * An icon drawn as the appearance of an annotation: a shape designed on a 24 by 24 grid (y up),
 * scaled to the icon size, filled with the icon color and outlined in black.
 */
public abstract class IconAppearance {
	private final double width;
	private final double height;
	private Color color = Color.yellow;

	protected IconAppearance(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	/** The icon on the 24 by 24 grid. */
	protected abstract Shape createShape();

	public void draw(AppearanceStreamBuilder target) {
		target.setFillColor(color);
		target.setColor(Color.black);
		target.setLineWidth(0.5f);
		target.fillShape(AffineTransform.getScaleInstance(width / 24, height / 24).createTransformedShape(createShape()));
	}
}
