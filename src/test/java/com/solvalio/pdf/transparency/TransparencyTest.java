/*
 * Checks blend-mode names and that the Multiply and Screen composites blend grey over grey as
 * expected when drawn through Graphics2D. It also checks that a luminosity soft mask turns a group
 * image's brightness into alpha, first as is and then through a TR function.
 */
package com.solvalio.pdf.transparency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

public class TransparencyTest {
	@Test
	public void multiplyAndScreen() {
		// A name with a leading slash is accepted; one outside the known modes is refused.
		assertTrue(BlendModes.isValidBlendMode("/Screen"));
		assertFalse(BlendModes.isValidBlendMode("Brighten"));
		BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		// Both pixels start as opaque grey 0x80, the backdrop that the two fills blend with.
		img.setRGB(0, 0, 0xFF808080);
		img.setRGB(1, 0, 0xFF808080);
		Graphics2D g = img.createGraphics();
		g.setComposite(BlendModes.getComposite("Multiply", 1));
		g.setColor(new Color(0x808080));
		g.fillRect(0, 0, 1, 1);
		g.setComposite(BlendModes.getComposite("Screen", 1));
		g.fillRect(1, 0, 1, 1);
		g.dispose();
		// Multiply gives 128 * 128 / 255, about 64 = 0x40. Screen gives 128 + 128 - 64.25, about
		// 192 = 0xC0. Only the low byte is checked, within 1 for rounding.
		assertEquals(0x40, img.getRGB(0, 0) & 0xFF, 1);
		assertEquals(0xC0, img.getRGB(1, 0) & 0xFF, 1);
	}

	@Test
	public void luminosityMaskWithTransfer() throws Exception {
		PdfDictionary dict = new PdfDictionary();
		dict.put("S", new PdfName("Luminosity"));
		// G holds an empty stream; the group image is built by hand below and given straight to
		// toAlpha.
		dict.put("G", new PdfStream());
		FontLoader loader = new FontLoader(null, null);
		BufferedImage group = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		group.setRGB(0, 0, 0xFFFFFFFF);
		group.setRGB(1, 0, 0xFF000000);
		SoftMask mask = new SoftMask(dict, loader, null);
		// With no backdrop colour in the dictionary, getBackdrop reports opaque black.
		assertEquals(0xFF000000, mask.getBackdrop());
		BufferedImage alpha = mask.toAlpha(group);
		// White gives alpha 255 and black gives 0; >>> keeps the top byte unsigned.
		assertEquals(255, alpha.getRGB(0, 0) >>> 24);
		assertEquals(0, alpha.getRGB(1, 0) >>> 24);

		PdfDictionary invert = new PdfDictionary();
		// A type 2 function on [0, 1] with C0 = 1, C1 = 0 and N = 1 is f(x) = 1 - x, so as TR it
		// inverts the luminosity.
		invert.put("FunctionType", new PdfInteger(2));
		PdfArray domain = new PdfArray();
		domain.add(new PdfInteger(0));
		domain.add(new PdfInteger(1));
		invert.put("Domain", domain);
		PdfArray c0 = new PdfArray();
		c0.add(new PdfInteger(1));
		invert.put("C0", c0);
		PdfArray c1 = new PdfArray();
		c1.add(new PdfInteger(0));
		invert.put("C1", c1);
		invert.put("N", new PdfInteger(1));
		dict.put("TR", invert);
		// A new SoftMask is made from the changed dictionary. Through the inverting transfer,
		// white now gives alpha 0 and black gives 255.
		alpha = new SoftMask(dict, loader, null).toAlpha(group);
		assertEquals(0, alpha.getRGB(0, 0) >>> 24);
		assertEquals(255, alpha.getRGB(1, 0) >>> 24);
	}
}
