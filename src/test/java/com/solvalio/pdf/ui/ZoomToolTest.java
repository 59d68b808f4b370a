/*
 * Shows a viewer in a frame with an overlay as its glass pane, activates the zoom tool on both and
 * drives it with mouse and key events passed straight to the overlay's listener methods. Each test
 * gets a new frame, viewer and tool, and the frame is disposed after it, so every test starts from
 * the same zoom.
 */
package com.solvalio.pdf.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.document.DocumentModel;
import com.solvalio.pdf.support.PlatformUtil;
import com.solvalio.viewer.ViewerPanel;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The zoom tool on a stand-in viewer whose zoom levels are 400, 200, 150, 100, 75, 50 and 25%.
 */
public class ZoomToolTest {
	private JFrame frame;
	private ViewerPanel viewer;
	private OverlayPanel overlay;
	private ZoomTool tool;

	@BeforeEach
	public void showViewer() {
		// Without a display the test is skipped here, frame stays null, and close has to check for
		// that.
		UiTestSupport.assumeDisplay();
		viewer = new ViewerPanel(new DocumentModel(), new Dimension(600, 800));
		overlay = new OverlayPanel(viewer);
		frame = new JFrame();
		frame.setContentPane(viewer);
		frame.setGlassPane(overlay);
		// pack makes the frame displayable, setSize fixes it at 400 x 300, and validate lays out
		// the viewer before any event arrives.
		frame.pack();
		frame.setSize(400, 300);
		frame.validate();
		tool = new ZoomTool();
		tool.activate(viewer, overlay);
	}

	@AfterEach
	public void close() {
		if (frame != null)
			frame.dispose();
	}

	private MouseEvent mouse(int id, int x, int y, int modifiers) {
		// Every event names the overlay as its source, with one click of button 1; only the
		// modifiers vary.
		return new MouseEvent(overlay, id, 0, modifiers, x, y, 1, false, MouseEvent.BUTTON1);
	}

	@Test
	public void activatingSelectsTheZoomButton() {
		assertSame(tool, overlay.getTool());
		assertTrue(viewer.getToolbar().getToolGroup().getZoomToolButton().isSelected());
	}

	@Test
	public void clickZoomsInAndModifierClickZoomsOut() {
		assertEquals(100, viewer.getZoom(), 0.001);
		// A plain click moves one step up the levels, from 100 to 150.
		overlay.mouseClicked(mouse(MouseEvent.MOUSE_CLICKED, 50, 50, 0));
		assertEquals(150, viewer.getZoom(), 0.001);
		// The zoom-out modifier is Alt on macOS and Ctrl elsewhere.
		int zoomOut = PlatformUtil.isMac() ? InputEvent.ALT_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
		overlay.mouseClicked(mouse(MouseEvent.MOUSE_CLICKED, 50, 50, zoomOut));
		// Two zoom-out clicks step down twice, 150 to 100 to 75.
		overlay.mouseClicked(mouse(MouseEvent.MOUSE_CLICKED, 50, 50, zoomOut));
		assertEquals(75, viewer.getZoom(), 0.001);
	}

	@Test
	public void draggedRectangleFillsTheView() {
		// Filling a view near 400 x 300 with this 100 x 75 drag needs about four times the scale,
		// so the zoom must end above 200.
		overlay.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, 20, 20, 0));
		overlay.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, 120, 95, 0));
		overlay.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 120, 95, 0));
		assertTrue(viewer.getZoom() > 200, "zoom " + viewer.getZoom());
	}

	@Test
	public void spaceHidesTheOverlay() {
		// Made visible first so that the hiding can be seen.
		overlay.setVisible(true);
		overlay.keyPressed(new KeyEvent(overlay, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' '));
		assertFalse(overlay.isVisible());
	}

	@Test
	public void zoomOutKeySwapsTheCursor() {
		Cursor zoomIn = overlay.getCursor();
		int key = PlatformUtil.isMac() ? KeyEvent.VK_ALT : KeyEvent.VK_CONTROL;
		// Holding the zoom-out key swaps in another cursor. assertSame then checks that releasing
		// it restores the very same cursor object.
		overlay.keyPressed(new KeyEvent(overlay, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
		assertNotSame(zoomIn, overlay.getCursor());
		overlay.keyReleased(new KeyEvent(overlay, KeyEvent.KEY_RELEASED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
		assertSame(zoomIn, overlay.getCursor());
	}
}
