/*
 * Builds a tag shape on the 24 by 24 grid: a pentagon whose point is at (2,12), with a round hole
 * cut near that point.
 */
package com.solvalio.pdf.annotation.support.icons;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;

/** A label tag with a hole at its pointed end. */
public class TagIcon extends IconAppearance {

	public TagIcon(double width, double height) {
		super(width, height);
	}

	@Override
	protected Shape createShape() {
		// The body is the rectangle from x 8 to 22 and y 6 to 18. The two slanted edges meet at
		// the point on the left.
		GeneralPath p = new GeneralPath();
		p.moveTo(2, 12);
		p.lineTo(8, 18);
		p.lineTo(22, 18);
		p.lineTo(22, 6);
		p.lineTo(8, 6);
		p.closePath();
		Area a = new Area(p);
		// The circle of diameter 3 centred at (7.5,12) is subtracted, so the hole is left
		// unfilled.
		a.subtract(new Area(new Ellipse2D.Double(6, 10.5, 3, 3)));
		return a;
	}
}
