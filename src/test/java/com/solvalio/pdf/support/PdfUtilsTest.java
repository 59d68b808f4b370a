/*
 * Tests PdfUtils: PDF date strings written and parsed, including time zones and partial dates;
 * rectangles converted between Java coordinates, y down, and PDF arrays, y up, given the page
 * height; and which dash arrays are accepted.
 */
package com.solvalio.pdf.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Rectangle2D;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * PDF dates and rectangles.
 */
public class PdfUtilsTest {
	@Test
	public void datesRoundTrip() {
		// A whole-second instant, since a PDF date string stops at seconds.
		Date now = new Date(1700000000000L);
		assertEquals(now, PdfUtils.parseDate(PdfUtils.toPdfDate(now).getText()));
		// 04:04:05 at +01'00' is 03:04:05 UTC, so both give the same instant.
		assertEquals(PdfUtils.parseDate("D:20200102030405Z"), PdfUtils.parseDate("D:20200102040405+01'00'"));
		// Missing month, day and time default to the first of January at midnight.
		assertEquals(PdfUtils.parseDate("D:20200101000000"), PdfUtils.parseDate("D:2020"));
		assertNull(PdfUtils.parseDate("no date"));
	}

	@Test
	public void rectanglesFlipForJavaCoordinates() throws Exception {
		Rectangle2D java = new Rectangle2D.Double(10, 20, 100, 50);
		Rectangle2D pdf = PdfUtils.toRectangle(PdfUtils.toPdfArray(java, 792));
		// The PDF y is 792 - 20 - 50 = 722, the bottom edge measured from the page bottom.
		assertEquals(new Rectangle2D.Double(10, 722, 100, 50), pdf);
		// Giving the height to toRectangle flips back to the Java rectangle.
		assertEquals(java, PdfUtils.toRectangle(PdfUtils.toPdfArray(java, 792), 792));
	}

	@Test
	public void dashArrays() {
		assertTrue(PdfUtils.isValidDashArray(new float[0]));
		assertTrue(PdfUtils.isValidDashArray(new float[] { 3, 0 }));
		// An empty array is accepted, while a pattern of all zeros or with a negative length is
		// refused.
		assertFalse(PdfUtils.isValidDashArray(new float[] { 0, 0 }));
		assertFalse(PdfUtils.isValidDashArray(new float[] { 3, -1 }));
	}
}
