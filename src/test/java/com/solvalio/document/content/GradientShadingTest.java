/*
 * Checks that GradientShading turns a java.awt GradientPaint into an axial shading pattern with
 * its points measured from the bottom of a page of the given height. It also checks that matches
 * tells gradients apart by their cyclic flag.
 */
package com.solvalio.document.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;

import java.awt.Color;
import java.awt.GradientPaint;

import org.junit.jupiter.api.Test;

/**
 * A GradientPaint as an axial shading pattern.
 */
public class GradientShadingTest {
	@Test
	public void pointsAreTurnedAgainstThePageTop() throws Exception {
		GradientPaint gp = new GradientPaint(10, 20, Color.red, 110, 20, Color.blue);
		GradientShading s = new GradientShading("GP", gp, 792);
		assertEquals(2, s.getResolved("PatternType").intValue());
		PdfDictionary shading = (PdfDictionary) s.getResolved("Shading");
		PdfArray coords = (PdfArray) shading.getResolved("Coords");
		assertEquals(10, coords.getResolved(0).doubleValue(), 1e-9);
		// With page height 792, the start y of 20 becomes 792 - 20 = 772, while x stays at 10.
		assertEquals(772, coords.getResolved(1).doubleValue(), 1e-9);
		assertEquals(110, coords.getResolved(2).doubleValue(), 1e-9);
		PdfArray c1 = (PdfArray) ((PdfDictionary) shading.getResolved("Function")).getResolved("C1");
		// Index 2 of C1 is the blue part of the end colour, Color.blue, so it is 1.
		assertEquals(1, c1.getResolved(2).doubleValue(), 1e-9);
		assertTrue(GradientShading.matches(gp, new GradientPaint(10, 20, Color.red, 110, 20, Color.blue)));
		// The points and colours are the same but this gradient is cyclic, so matches must be
		// false.
		assertFalse(GradientShading.matches(gp, new GradientPaint(10, 20, Color.red, 110, 20, Color.blue, true)));
	}
}
