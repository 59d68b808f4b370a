/*
 * Traces the clip's wire as one open centre line, then turns it into an outline 1.5 units wide.
 * This is needed because IconAppearance fills and outlines the shape, which makes no sense for a
 * bare open path.
 */
package com.solvalio.pdf.annotation.support.icons;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.GeneralPath;

/** A paper clip: two nested loops of wire. */
public class PaperclipIcon extends IconAppearance {

	public PaperclipIcon(double width, double height) {
		super(width, height);
	}

	@Override
	protected Shape createShape() {
		GeneralPath p = new GeneralPath();
		// Starts on the inner leg at x 14, goes up and over to x 9, then down and round the bottom
		// to x 16. It then goes up and over the top to x 7 and ends down at y 9.
		p.moveTo(14, 7);
		p.lineTo(14, 17);
		p.quadTo(14, 20, 11.5f, 20);
		p.quadTo(9, 20, 9, 17);
		p.lineTo(9, 5);
		p.quadTo(9, 2, 12.5f, 2);
		p.quadTo(16, 2, 16, 5);
		p.lineTo(16, 19);
		p.quadTo(16, 22.5f, 11.5f, 22.5f);
		p.quadTo(7, 22.5f, 7, 19);
		p.lineTo(7, 9);
		// Round caps and joins keep the wire ends and bends smooth; the stroked shape is the area
		// that gets filled.
		return new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(p);
	}
}
