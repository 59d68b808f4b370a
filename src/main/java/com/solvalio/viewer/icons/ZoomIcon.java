/*
 * Magnifier icon whose plus or minus sign is chosen at construction; both variants share the
 * drawing and differ only in the vertical bar of the plus.
 */
package com.solvalio.viewer.icons;

import com.solvalio.ui.icons.ScalableIcon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

/**
 * A magnifying glass with a plus (zoom in) or a minus (zoom out) in its lens. The lens centre
 * is at 9/24 of the size.
 */
public class ZoomIcon extends ScalableIcon {
	private final boolean zoomIn;

	public ZoomIcon(int size, boolean zoomIn) {
		super(size);
		this.zoomIn = zoomIn;
	}

	@Override
	public String getKey() {
		// Without the suffix a zoom-in and a zoom-out icon of one size would share a key, such as
		// com.solvalio.viewer.icons.ZoomIcon16.
		return super.getKey() + (zoomIn ? "+" : "-");
	}

	@Override
	protected void paint(Graphics2D g) {
		// The lens spans 2 to 16, so its centre is at 9, where both bars of the sign cross.
		Ellipse2D lens = new Ellipse2D.Double(2, 2, 14, 14);
		g.setColor(Color.white);
		g.fill(lens);
		g.setColor(Color.black);
		g.setStroke(new BasicStroke(2f));
		g.draw(lens);
		g.draw(new Line2D.Double(5.5, 9, 12.5, 9));
		if (zoomIn)
			g.draw(new Line2D.Double(9, 5.5, 9, 12.5));
		g.setStroke(new BasicStroke(3.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// The handle starts at (15,15), near the lens edge at the lower right, and is drawn
		// thicker with round ends.
		g.draw(new Line2D.Double(15, 15, 21.5, 21.5));
	}
}
