/*
 * Leaves clicks to the page's own components, and finds which component of the page view lies
 * under an overlay point.
 */
package com.solvalio.pdf.ui;

import com.solvalio.pdf.support.Localizer;

import java.awt.Component;
import java.awt.Point;

import javax.swing.SwingUtilities;

/**
 * The default tool: the overlay lets the clicks on annotations through to them (see
 * OverlayPanel.contains).
 */
public class SelectTool extends Tool {

	/**
	 * The deepest component of the viewer's page view under the overlay point, or null.
	 */
	public Component componentAt(int x, int y) {
		Component view = viewer.getScrollPane().getViewport().getView();
		if (view == null)
			return null;
		// The point is converted from overlay to view coordinates before the lookup;
		// getDeepestComponentAt gives null for a point outside the view.
		Point p = SwingUtilities.convertPoint(overlay, x, y, view);
		return SwingUtilities.getDeepestComponentAt(view, p.x, p.y);
	}

	@Override
	protected String getToolName() {
		return Localizer.instance.getString("SelectTool"); //$NON-NLS-1$
	}
}
