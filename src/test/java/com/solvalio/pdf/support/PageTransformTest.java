/*
 * Checks the transform from PDF user space, y up, to display space, y down, that
 * CharUtils.computePageTransform returns with the display size, for an unrotated page at scale 2
 * and a page turned a quarter.
 */
package com.solvalio.pdf.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.geom.Point2D;

import org.junit.jupiter.api.Test;

/**
 * The user to display space transform of a page and its display size.
 */
public class PageTransformTest {
	private static void assertPoint(double x, double y, Point2D p) {
		assertEquals(x, p.getX(), 1e-9);
		assertEquals(y, p.getY(), 1e-9);
	}

	@Test
	public void unrotatedPageFlipsY() {
		// At scale 2 the 612 x 792 page shows as 1224 x 1584.
		PageTransform t = CharUtils.computePageTransform(0, 2, 792, 612);
		assertPoint(1224, 1584, t.size);
		assertPoint(0, 1584, t.transform.transform(new Point2D.Double(0, 0), null));
		// User y 792 is the top edge, so it maps to display y 0; x 10 doubles to 20.
		assertPoint(20, 0, t.transform.transform(new Point2D.Double(10, 792), null));
	}

	@Test
	public void quarterTurnSwapsTheSides() {
		PageTransform t = CharUtils.computePageTransform(Math.toRadians(90), 792, 612);
		assertPoint(792, 612, t.size);
		// The bottom left corner shows at the top left, the top left at the top right.
		assertPoint(0, 0, t.transform.transform(new Point2D.Double(0, 0), null));
		assertPoint(792, 0, t.transform.transform(new Point2D.Double(0, 792), null));
		// The bottom right corner shows at the bottom left.
		assertPoint(0, 612, t.transform.transform(new Point2D.Double(612, 0), null));
	}
}
