/*
 * Builds shadings of types 2, 3, 4 and 6 and one of an unknown type, creates them through
 * ShadingFactory and renders each into an image. Identity transforms are used, so image pixels are
 * in shading coordinates. Pixels are compared per channel with a small tolerance, and an unpainted
 * area shows up as zero alpha.
 */
package com.solvalio.pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

public class ShadingTest {
	private FontLoader loader = new FontLoader(null, null);

	static PdfArray arr(int... values) {
		PdfArray a = new PdfArray();
		for (int v : values) {
			a.add(new PdfInteger(v));
		}
		return a;
	}

	/** Red to blue in DeviceRGB. */
	static PdfDictionary redToBlue() {
		// Linear interpolation (N = 1) from red at C0 to blue at C1, so t = 0.5 gives about 0x80
		// in both red and blue.
		PdfDictionary f = new PdfDictionary();
		f.put("FunctionType", new PdfInteger(2));
		f.put("Domain", arr(0, 1));
		f.put("C0", arr(1, 0, 0));
		f.put("C1", arr(0, 0, 1));
		f.put("N", new PdfInteger(1));
		return f;
	}

	private BufferedImage render(PdfDictionary sh, int w, int h) throws Exception {
		Shading shading = ShadingFactory.createShading(sh, loader, null);
		// The rectangle is the area to render, 0..w by 0..h.
		return shading.render(new Rectangle(0, 0, w, h), new AffineTransform(), new AffineTransform());
	}

	private static void near(int expected, int actual) {
		for (int shift = 0; shift < 32; shift += 8) {
			// Compares the alpha, red, green and blue bytes separately, allowing a difference of 6
			// in each, and reports the actual colour in hex.
			assertEquals((expected >>> shift) & 0xFF, (actual >>> shift) & 0xFF, 6, Integer.toHexString(actual));
		}
	}

	@Test
	public void axial() throws Exception {
		PdfDictionary sh = new PdfDictionary();
		sh.put("ShadingType", new PdfInteger(2));
		sh.put("ColorSpace", new PdfName("DeviceRGB"));
		sh.put("Coords", arr(10, 0, 90, 0));
		sh.put("Function", redToBlue());
		BufferedImage img = render(sh, 100, 4);
		near(0xFFFF0000, img.getRGB(10, 2));
		// x = 50 is halfway along the axis from 10 to 90, so t = 0.5 and the colour is a purple
		// near 0x800080.
		near(0xFF800080, img.getRGB(50, 2));
		near(0xFF0000FF, img.getRGB(89, 2));
		// Without Extend nothing is painted beyond the axis ends
		assertEquals(0, img.getRGB(2, 2) >>> 24);
		PdfArray extend = new PdfArray();
		extend.add(new PdfBoolean(true));
		extend.add(new PdfBoolean(true));
		sh.put("Extend", extend);
		// With Extend set at both ends, x = 97, past the axis end, takes the end colour, blue.
		near(0xFF0000FF, render(sh, 100, 4).getRGB(97, 2));
	}

	@Test
	public void radial() throws Exception {
		PdfDictionary sh = new PdfDictionary();
		sh.put("ShadingType", new PdfInteger(3));
		sh.put("ColorSpace", new PdfName("DeviceRGB"));
		sh.put("Coords", arr(50, 50, 0, 50, 50, 40));
		sh.put("Function", redToBlue());
		BufferedImage img = render(sh, 100, 100);
		near(0xFFFF0000, img.getRGB(50, 50));
		// The circles share the centre (50, 50) and grow from radius 0 to 40. (70, 50) is 20 away
		// from the centre, so t = 0.5.
		near(0xFF800080, img.getRGB(70, 50));
		// (95, 95) is about 64 from the centre, beyond the largest circle, so it stays unpainted.
		assertEquals(0, img.getRGB(95, 95) >>> 24);
	}

	@Test
	public void freeFormTriangle() throws Exception {
		// One triangle (flag 0): 8-bit coordinates and gray values
		PdfStream sh = new PdfStream();
		sh.put("ShadingType", new PdfInteger(4));
		sh.put("ColorSpace", new PdfName("DeviceGray"));
		sh.put("BitsPerCoordinate", new PdfInteger(8));
		sh.put("BitsPerComponent", new PdfInteger(8));
		sh.put("BitsPerFlag", new PdfInteger(8));
		sh.put("Decode", arr(0, 255, 0, 255, 0, 1));
		// Each vertex is a flag byte, x, y and gray: (0, 0) with gray 0, (100, 0) with gray 1 and
		// (0, 100) with gray 1. The Decode ranges leave the coordinates unscaled.
		sh.setRawData(new byte[] { 0, 0, 0, 0, 0, 100, 0, (byte) 255, 0, 0, 100, (byte) 255 });
		BufferedImage img = render(sh, 100, 100);
		near(0xFF000000, img.getRGB(1, 1));
		// (90, 90) lies past the long edge, where x + y = 100.
		assertEquals(0, img.getRGB(90, 90) >>> 24);
		int mid = img.getRGB(30, 20) & 0xFF;
		// Inside the triangle gray grows as (x + y) / 100, so around (30, 20) it is near 0.5,
		// about 128.
		assertTrue(mid > 90 && mid < 165, Integer.toString(mid));
	}

	@Test
	public void coonsPatch() throws Exception {
		// A 0..90 square patch (straight edges) with corner colours black, black, white, white
		PdfStream sh = new PdfStream();
		sh.put("ShadingType", new PdfInteger(6));
		sh.put("ColorSpace", new PdfName("DeviceGray"));
		sh.put("BitsPerCoordinate", new PdfInteger(8));
		sh.put("BitsPerComponent", new PdfInteger(8));
		sh.put("BitsPerFlag", new PdfInteger(8));
		sh.put("Decode", arr(0, 255, 0, 255, 0, 1));
		// Twelve boundary points start at (0, 0), run up the left edge to (0, 90), along the top,
		// down the right edge and back along the bottom.
		int[] pts = { 0, 0, 0, 30, 0, 60, 0, 90, 30, 90, 60, 90, 90, 90, 90, 60, 90, 30, 90, 0, 60, 0, 30, 0 };
		// One flag byte, left at zero as Java initialises it, then 24 coordinate bytes and four
		// colour bytes, 29 in all.
		byte[] data = new byte[1 + pts.length + 4];
		for (int i = 0; i < pts.length; i++) {
			data[1 + i] = (byte) pts[i];
		}
		// The colours follow the corner points (0, 0), (0, 90), (90, 90) and (90, 0), so the left
		// edge is black and the right edge white.
		data[1 + pts.length + 2] = (byte) 255;
		data[1 + pts.length + 3] = (byte) 255;
		sh.setRawData(data);
		BufferedImage img = render(sh, 100, 100);
		near(0xFF000000, img.getRGB(0, 45));
		near(0xFFFFFFFF, img.getRGB(89, 45));
		int mid = img.getRGB(45, 45) & 0xFF;
		assertTrue(mid > 100 && mid < 155, Integer.toString(mid));
		// x = 95 lies right of the patch and is not painted.
		assertEquals(0, img.getRGB(95, 45) >>> 24);
	}

	@Test
	public void unknownTypeIsPlaceholder() throws PDFException {
		PdfDictionary sh = new PdfDictionary();
		sh.put("ShadingType", new PdfInteger(9));
		sh.put("ColorSpace", new PdfName("DeviceRGB"));
		// An unknown ShadingType gives an UnsupportedShading instead of an exception.
		assertTrue(ShadingFactory.createShading(sh, loader, null) instanceof UnsupportedShading);
	}
}
