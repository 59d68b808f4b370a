/*
 * Tracks a left-button drag on the overlay. Pressing records the start point, dragging rebuilds
 * the selection and repaints, paint draws it dashed, and releasing converts it into the page
 * view's coordinates, passes it to computeZoomRect and scrolls to the area returned.
 */
package com.solvalio.pdf.ui;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.document.DocumentModel;
import com.solvalio.util.ErrorLog;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Tool that lets the user drag a rectangle with the left button and then acts on it
 * (computeZoomRect). Escape drops the rectangle being dragged.
 */
public abstract class RectangleTool extends Tool implements StatefulTool {
	private Point start;
	private Rectangle selection;

	/**
	 * Acts on the rectangle dragged over the view c, in c's coordinates. A non-null result is
	 * the area of c to show.
	 */
	protected abstract Rectangle computeZoomRect(DocumentModel doc, JComponent c, Rectangle2D rectangleSelected, boolean constrainToPage) throws PDFException;

	@Override
	public void onMousePressed(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1) {
			start = e.getPoint();
			selection = null;
		}
	}

	@Override
	public void onMouseDragged(MouseEvent e) {
		if (start != null) {
			Point p = e.getPoint();
			// Orders the corners so width and height are never negative: start (50, 40) and point
			// (10, 70) give x 10, y 40, width 40, height 30.
			selection = new Rectangle(Math.min(start.x, p.x), Math.min(start.y, p.y), Math.abs(p.x - start.x), Math.abs(p.y - start.y));
			overlay.repaint();
		}
	}

	@Override
	public void onMouseReleased(MouseEvent e) {
		Rectangle r = selection;
		// The selection is cleared before acting, so the dashed rectangle disappears even if
		// computeZoomRect fails. A click with no drag leaves r null and does nothing.
		reset();
		if (r == null)
			return;
		JComponent view = (JComponent) viewer.getScrollPane().getViewport().getView();
		try {
			Rectangle shown = computeZoomRect(viewer.getDocumentModel(), view, SwingUtilities.convertRectangle(overlay, r, view), false);
			if (shown != null)
				view.scrollRectToVisible(shown);
		} catch (PDFException x) {
			ErrorLog.log(x);
		}
	}

	@Override
	public void onEscape() {
		reset();
	}

	@Override
	public void paint(Graphics2D g) {
		if (selection != null) {
			g.setColor(Color.gray);
			// Gray dashes, 3 pixels on and 3 off.
			g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] {3f, 3f}, 0f));
			g.draw(selection);
		}
	}

	public void reset() {
		start = null;
		selection = null;
		// overlay stays null until activate, and reset can run before that.
		if (overlay != null)
			overlay.repaint();
	}
}
