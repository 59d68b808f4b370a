package com.solvalio.pdf.ui;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.document.DocumentModel;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.Localizer;
import com.solvalio.pdf.support.PlatformUtil;
import com.solvalio.pdf.util.IconSizing;
import com.solvalio.viewer.ViewerPanel;
import com.solvalio.viewer.icons.ZoomIcon;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JViewport;

/**
 * Rectangle tool that zooms to the dragged rectangle or steps zoom on a click. Holding Ctrl (Alt
 * on Mac) switches to the zoom-out cursor, and that cursor is the only zoom-out flag.
 */
public class ZoomTool extends RectangleTool {
	public final static Object ZOOM_SKIP_KEY = new Object();
	public final static Object SCROLLING_KEY = new Object();
	
	/**
	 * Hotspot sits at 9/24 of the icon size in both axes, so it scales with the icon: at a scaled
	 * size of 48 it is (18, 18).
	 */
	private static final Cursor ZOOM_IN_CURSOR = IconSizing.createCursor(new ZoomIcon(IconSizing.scale(24), true), new Point((int) (9 * IconSizing.scale(24) / 24.0), (int) (9 * IconSizing.scale(24) / 24.0)));
	private static final Cursor ZOOM_OUT_CURSOR = IconSizing.createCursor(new ZoomIcon(IconSizing.scale(24), false), new Point((int) (9 * IconSizing.scale(24) / 24.0), (int) (9 * IconSizing.scale(24) / 24.0)));

	@Override
	public void activate(ViewerPanel pdfviewer, OverlayPanel overlayPanel) {
		super.activate(pdfviewer, overlayPanel);
		viewer.getToolbar().getToolGroup().getZoomToolButton().setSelected(true);
		overlay.setCursor(ZOOM_IN_CURSOR);
	}
	
	@Override
	protected Rectangle computeZoomRect (DocumentModel doc,
										 JComponent c,
										 Rectangle2D rectangleSelected, 
										 boolean constrainToPage) throws PDFException {
		// Ignore zooming on very small rectangles.
		if (rectangleSelected != null && rectangleSelected.getWidth() > 2 && rectangleSelected.getHeight() > 2) {
			
			// Compared by identity; onKeyPressed and onKeyReleased swap the overlay cursor between
			// the two constants.
			if (overlay.getCursor () == ZOOM_OUT_CURSOR) {
				// When zooming out, the selected rectangle is enlarged before zooming to it.
				Insets insets = viewer.getScrollPane ().getBorder ().getBorderInsets (viewer.getScrollPane ());
				// Compute height of view area.
				int viewH = viewer.getScrollPane ().getViewport ().getHeight () - insets.bottom - insets.top;
				viewH -= 10; // viewport may have an additional border as well
				
				// Compute width of view area
				int viewW = viewer.getScrollPane ().getViewport().getWidth () - insets.left - insets.right;
				viewW -= 10; //viewport may have an additional border as well
				
				// Amounts by which the rectangle is enlarged in width and height.
				double dsw = (viewW - rectangleSelected.getWidth()) * 2f;
				double dsh = (viewH - rectangleSelected.getHeight()) * 2f;

				// Enlarge the rectangle with these two amounts.
				double sw = rectangleSelected.getWidth() + dsw;
				double sh = rectangleSelected.getHeight() + dsh;
				
				double sx = rectangleSelected.getX();
				double sy = rectangleSelected.getY();

				// Zoom percentages at which the enlarged width and height fit the viewport view area.
				double newZoomWidth = viewW / ((  100.f  * sw / (viewer.getZoom())));
				double newZoomHeight = viewH / ((  100.f   * sh / (viewer.getZoom())));
				
				// The smaller of the two zoom percentages is used.
				if (newZoomWidth > newZoomHeight) {
					// Height of the rectangle at the smaller zoom percentage, centered on the current y.
					sh = viewH * viewer.getZoom() / (100.f * newZoomWidth);
					sy = rectangleSelected.getY() - (sh / 2f);
					//decrease the current x with the amount higher than the viewport's width.
					sx = rectangleSelected.getX() - (sw - viewW);
				} else {
					// Width of the rectangle at the smaller zoom percentage, centered on the current x.
					sw = viewW * viewer.getZoom() / (100.f * newZoomHeight);
					sx = (rectangleSelected.getX() - (sw / 2f));
					//decrease the current y with the amount higher than the viewport's height.
					sy = rectangleSelected.getY() - (sh - viewH);
				}
				
				// set all established measurements to the zoomed out rectangleSelected.
				rectangleSelected.setRect(Math.max(sx, 0), Math.max(sy, 0), sw, sh);
			}
			
			viewer.zoomToRect(rectangleSelected);
		}
		
		// Always null; the zoom is applied here through zoomToRect. Selections 2 or less in either
		// dimension do nothing.
		return null;
	}
	
	@Override
	public void onKeyPressed (KeyEvent key) {
		// Ctrl on Windows and Linux, Alt on Mac. Other keys go to the superclass.
		if ((!PlatformUtil.isMac() && key.getKeyCode() == KeyEvent.VK_CONTROL) || (PlatformUtil.isMac() && key.getKeyCode() == KeyEvent.VK_ALT)) {
			overlay.setCursor (ZOOM_OUT_CURSOR);
		} else {
			super.onKeyPressed (key);
		}
	}
	
	@Override
	public void onKeyReleased (KeyEvent key) {
		if ((!PlatformUtil.isMac() && key.getKeyCode() == KeyEvent.VK_CONTROL) ||
			(PlatformUtil.isMac() && key.getKeyCode() == KeyEvent.VK_ALT)) {
			// Other key releases are not passed to the superclass.
			overlay.setCursor (ZOOM_IN_CURSOR);
		}
	}
	
	@Override
	public void onMouseClicked (MouseEvent mouseevent) {
		// Only plain left clicks zoom; popup triggers and other buttons are ignored.
		if (mouseevent.isPopupTrigger () || mouseevent.getButton () != MouseEvent.BUTTON1) {
			return;
		}
		
		// On Mac a Ctrl-click does nothing here.
		if (!PlatformUtil.isMac () || !mouseevent.isControlDown ()) {
			// Center in new position.
			JViewport viewport = viewer.getScrollPane ().getViewport ();
			Dimension prevSize = viewport.getViewSize ();
			
			// Set only while zoomStep runs and cleared right after.
			viewer.getZoomBar ().getZoomCombo ().putClientProperty (ZOOM_SKIP_KEY, Boolean.FALSE);
			
			if ((!PlatformUtil.isMac () && mouseevent.isControlDown ()) || (PlatformUtil.isMac () && mouseevent.isAltDown ())) {
				zoomStep (-1);
			} else {
				zoomStep (1);
			}
			
			Dimension newSize = viewport.getViewSize ();
			// The clicked point is scaled by the new/old view size ratio, then half the view is
			// subtracted to centre it. Example: x 200, width 1000 to 2000, view 600 wide gives 400
			// - 300 = 100.
			int newX = (int) ((double) mouseevent.getPoint ().x * newSize.width / prevSize.width) - viewport.getViewRect ().width / 2;
			int newY = (int) ((double) mouseevent.getPoint ().y * newSize.height / prevSize.height) - viewport.getViewRect ().height / 2;
			
			// With no horizontal scroll bar the view stays at x 0.
			if (!viewer.getScrollPane ().getHorizontalScrollBar ().isVisible ()) {
				newX = 0;
			}
			
			viewer.getZoomBar ().getZoomCombo ().putClientProperty (ZOOM_SKIP_KEY, null);
			// Set only around setViewPosition and cleared after it.
			viewer.getZoomBar ().getZoomCombo ().putClientProperty (SCROLLING_KEY, Boolean.TRUE);

			viewport.setViewPosition (new Point (Math.max (newX, 0),
				Math.max (newY, 0)));
			
			viewer.getZoomBar ().getZoomCombo ().putClientProperty (SCROLLING_KEY, null);
		}
	}

	/**
	 * Selects the next smaller (step < 0) or next larger zoom level in the zoom combo box.
	 */
	private void zoomStep (int step) {
		int i;
		double zoom = viewer.getZoom ();

		if (step < 0) {
			for (i = 0; i < viewer.getZoomBar ().getZoomCombo ().getItemCount (); i++) {
				if (CharUtils.parseNumber(viewer.getZoomBar ().getZoomCombo ().getItemAt (i)) < zoom &&
					CharUtils.parseNumber(viewer.getZoomBar ().getZoomCombo ().getItemAt (i)) != 0) {
					viewer.getZoomBar ().getZoomCombo ().setSelectedIndex (i);
					break;
				}
			}
		} else {
			for (i = viewer.getZoomBar ().getZoomCombo ().getItemCount () - 1; i >= 0; i--) {
				if (CharUtils.parseNumber(viewer.getZoomBar ().getZoomCombo ().getItemAt (i)) > zoom &&
					CharUtils.parseNumber(viewer.getZoomBar ().getZoomCombo ().getItemAt (i)) != 0) {
					viewer.getZoomBar ().getZoomCombo ().setSelectedIndex (i);
					break;
				}
			}
		}
	}
	
	@Override
	protected String getToolName() {
		return Localizer.instance.getString("ZoomTool"); //$NON-NLS-1$
	}
}
