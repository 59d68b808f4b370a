/*
 * Draws the comments-pane icon on the 24-unit grid: a filled and outlined bubble with a tail at
 * its lower left, plus two lines standing for text.
 */
package com.solvalio.viewer.icons;

import com.solvalio.ui.icons.ScalableIcon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

/**
 * A speech bubble with lines of text: the comments pane.
 */
public class CommentsIcon extends ScalableIcon {

	public CommentsIcon(int size) {
		super(size);
	}

	@Override
	protected void paint(Graphics2D g) {
		GeneralPath bubble = new GeneralPath();
		bubble.moveTo(2, 3);
		bubble.lineTo(22, 3);
		bubble.lineTo(22, 17);
		// The tail runs from (11,17) down to (6,22) and back up to (6,17) before the path closes
		// at the top-left corner.
		bubble.lineTo(11, 17);
		bubble.lineTo(6, 22);
		bubble.lineTo(6, 17);
		bubble.lineTo(2, 17);
		bubble.closePath();
		g.setColor(new Color(255, 236, 140));
		g.fill(bubble);
		g.setColor(Color.black);
		// Round caps and joins keep the outline and the text lines smooth when scaled.
		g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.draw(bubble);
		g.draw(new Line2D.Double(6, 8, 18, 8));
		g.draw(new Line2D.Double(6, 12, 15, 12));
	}
}
