/*
 * Builds the graph icon as one Area on the 24 by 24 grid: two axes 1.5 units thick meeting at
 * (3,3), and three bars.
 */
package com.solvalio.pdf.annotation.support.icons;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/** A bar chart with its axes. */
public class GraphIcon extends IconAppearance {

	public GraphIcon(double width, double height) {
		super(width, height);
	}

	@Override
	protected Shape createShape() {
		Area a = new Area(new Rectangle2D.Double(3, 3, 1.5, 18));
		a.add(new Area(new Rectangle2D.Double(3, 3, 18, 1.5)));
		// The bars start at y 5, just above the x axis band (y 3 to 4.5), and are 8, 14 and 10
		// units tall.
		a.add(new Area(new Rectangle2D.Double(6, 5, 3, 8)));
		a.add(new Area(new Rectangle2D.Double(11, 5, 3, 14)));
		a.add(new Area(new Rectangle2D.Double(16, 5, 3, 10)));
		return a;
	}
}
