/*
 * A small Swing component, hidden at first, that places itself where its anchor reports and tracks
 * drags in screen coordinates. Each paint first moves it to the anchor's position. A press stores
 * the press's screen point in dragOffset and each drag overwrites it, so dragTo needs an earlier
 * mousePressed.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.common.AnnotationGlassPane;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;

/**
 * Manages a drag handle for an annotation
 * on the PDF page. Drag handle is rendered as a small
 * rectangle painted in XOR mode.
 */
public class DragHandle extends JComponent implements MouseListener, MouseMotionListener {

	protected AnnotationGlassPane owner;//reference back to custom glass pane
	public final static int HANDLE_SIZE = 6;
	/**
	 * Null until the first press.
	 */
	protected Point dragOffset;
	private HandleAnchor annotation;
	
	public DragHandle(HandleAnchor ke, int cursorType, AnnotationGlassPane cgp) {
		this.annotation=ke;
		this.owner = cgp;
		setSize(HANDLE_SIZE, HANDLE_SIZE);
		setCursor(Cursor.getPredefinedCursor(cursorType));
		setVisible(false);
		setFocusable(false);
		setLocation(getLocation());

		//capture the mouse events
		addMouseListener(this);
		addMouseMotionListener(this);
	}
	
	public void paint(Graphics g) {
		if (isVisible()) {
			updateLocation();
			g.setXORMode(Color.white);
			// Filling to width minus one gives a 5 by 5 square; in XOR mode painting it twice
			// restores the pixels beneath.
			g.fillRect(0, 0, getWidth()-1, getHeight()-1);
		}
	}
	
	public void updateLocation () {
		// The anchor's coordinates are truncated to int.
		super.setLocation((int)annotation.getHandlePosition()[0], (int)annotation.getHandlePosition()[1]);
	}
	
	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
		Point loc = getLocationOnScreen();
		dragOffset = e.getPoint();
		// A press at (2, 3) on a handle at screen (400, 300) stores (402, 303).
		dragOffset.translate(loc.x, loc.y);
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
		dragTo(e.getPoint());
	}

	protected void dragTo(Point localPoint) {
		Point loc = getLocationOnScreen();
		localPoint.translate(loc.x, loc.y);
		
		dragOffset.x = localPoint.x;
		dragOffset.y = localPoint.y;
	}	

	public void mouseMoved(MouseEvent e) {
	}
}
