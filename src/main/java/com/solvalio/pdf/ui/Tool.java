/*
 * Base of the overlay tools. activate binds a tool to a viewer and an overlay, after which the
 * overlay forwards mouse and key events, Escape, painting and hit tests to it. Every handler is an
 * empty default, so a subclass overrides only what it uses.
 */
package com.solvalio.pdf.ui;

import com.solvalio.viewer.ViewerPanel;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * What the mouse and keys do on a viewer's OverlayPanel. The overlay passes its events and
 * painting to the tool it holds; a tool reacts to the ones it overrides and ignores the rest.
 */
public abstract class Tool {
	protected ViewerPanel viewer;
	protected OverlayPanel overlay;

	/**
	 * Makes this the tool of the overlay laid over the viewer.
	 */
	public void activate(ViewerPanel pdfviewer, OverlayPanel overlayPanel) {
		// The fields are set before setTool, so the overlay can call the tool right away.
		viewer = pdfviewer;
		overlay = overlayPanel;
		overlay.setTool(this);
		// The overlay's accessible name follows the active tool.
		overlay.getAccessibleContext().setAccessibleName(getToolName());
	}

	/**
	 * The name shown to the user.
	 */
	protected abstract String getToolName();

	public void onMouseClicked(MouseEvent e) {
	}

	public void onMousePressed(MouseEvent e) {
	}

	public void onMouseReleased(MouseEvent e) {
	}

	public void onMouseDragged(MouseEvent e) {
	}

	public void onMouseMoved(MouseEvent e) {
	}

	public void onMouseEntered(MouseEvent e) {
	}

	public void onMouseExited(MouseEvent e) {
	}

	public void onKeyPressed(KeyEvent e) {
	}

	public void onKeyReleased(KeyEvent e) {
	}

	public void onEscape() {
	}

	/**
	 * Paints what the tool shows over the page, in overlay coordinates.
	 */
	public void paint(Graphics2D g) {
	}

	/**
	 * Whether the overlay asks contains(x, y) which of its points the tool takes.
	 */
	public boolean hasCustomContains() {
		return false;
	}

	/**
	 * Whether the tool takes the events at this overlay point; by default all points of the
	 * overlay.
	 */
	public boolean contains(int x, int y) {
		// Needs overlay, so it works only after activate; an 800 by 600 overlay takes x 0..799 and
		// y 0..599.
		return x >= 0 && y >= 0 && x < overlay.getWidth() && y < overlay.getHeight();
	}

	/**
	 * Whether the tool uses the space key itself; otherwise space hides the overlay.
	 */
	public boolean handlesSpaceKey() {
		return false;
	}
}
