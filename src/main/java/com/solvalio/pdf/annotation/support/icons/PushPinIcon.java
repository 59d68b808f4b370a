package com.solvalio.pdf.annotation.support.icons;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;

/** A push pin: a round head on a needle pointing down to the left. */
public class PushPinIcon extends IconAppearance {

	public PushPinIcon(double width, double height) {
		super(width, height);
	}

	@Override
	protected Shape createShape() {
		Area a = new Area(new Ellipse2D.Double(11, 11, 10, 10));
		GeneralPath needle = new GeneralPath();
		needle.moveTo(2, 2);
		needle.lineTo(13, 11.5f);
		needle.lineTo(11.5f, 13);
		needle.closePath();
		a.add(new Area(needle));
		return a;
	}
}
