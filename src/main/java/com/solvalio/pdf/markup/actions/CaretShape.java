/*
 * Derives the size of a caret symbol from a caret style, the style serving as both width and
 * height, and fills the symbol into an appearance builder.
 */
package com.solvalio.pdf.markup.actions;

import com.solvalio.pdf.support.AppearanceStreamBuilder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * The caret symbol (^) of a caret annotation. The style is the width; the caret is as high as
 * it is wide.
 */
public class CaretShape {
	private final int width;

	private CaretShape(int width) {
		// Styles of 0 or below give a width of 1.
		this.width = Math.max(1, width);
	}

	public static CaretShape forStyle(int style) {
		return new CaretShape(style);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return width;
	}

	/** Fills the caret into a box of the size of bounds, in the given color. */
	public void paint(AppearanceStreamBuilder target, Color color, BasicStroke stroke, Rectangle2D bounds) {
		// Only the size of bounds is used and the caret starts at the origin: an 8 by 8 box peaks
		// at (4,8), with both curve controls at (4,2).
		float w = (float) bounds.getWidth(), h = (float) bounds.getHeight();
		GeneralPath p = new GeneralPath();
		p.moveTo(0, 0);
		p.quadTo(w / 2, h / 4, w / 2, h);
		p.quadTo(w / 2, h / 4, w, 0);
		p.closePath();
		target.setStroke(stroke);
		target.setFillColor(color);
		target.setColor(null);
		target.fillShape(p);
	}
}
