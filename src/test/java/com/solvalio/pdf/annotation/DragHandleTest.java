/*
 * Checks that a DragHandle takes its location from its HandleAnchor each time it is painted, not
 * once when it is built. The anchor hands back a shared array, so the test can move the anchor
 * between two paints and see the handle follow.
 */
package com.solvalio.pdf.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.common.AnnotationGlassPane;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

public class DragHandleTest {
	/**
	 * The handle follows its anchor each time it is painted, as a black square on white.
	 */
	@Test
	public void handleMovesWithItsAnchor() {
		// The anchor returns this very array, so the writes further down are what the handle sees
		// on its next paint.
		final double[] position = {40, 30};
		DragHandle handle = new DragHandle(new HandleAnchor() {
			public double[] getHandlePosition() {
				return position;
			}
		}, Cursor.MOVE_CURSOR, new AnnotationGlassPane());
		handle.setVisible(true);
		BufferedImage image = new BufferedImage(DragHandle.HANDLE_SIZE, DragHandle.HANDLE_SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		// The image is filled before the colour is set to black, so a black pixel at (1, 1)
		// afterwards can only come from the handle.
		g.fillRect(0, 0, DragHandle.HANDLE_SIZE, DragHandle.HANDLE_SIZE);
		g.setColor(Color.black);
		handle.paint(g);
		assertEquals(new Point(40, 30), handle.getLocation());
		assertEquals(0, image.getRGB(1, 1) & 0xffffff);

		// Fractional positions are dropped when the handle is placed: 90.7 and 60.2 give the point
		// (90, 60).
		position[0] = 90.7;
		position[1] = 60.2;
		handle.paint(image.getGraphics());
		assertEquals(new Point(90, 60), handle.getLocation());
	}
}
