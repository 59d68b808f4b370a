/*
 * Renders content that uses named page resources through a FontLoader taken from a new
 * PdfDocument, and checks pixel colours. The dict, array and fade helpers build the resource
 * dictionaries in place, and render parses with the resources and loader before drawing through
 * RenderContextTest.render. The cases cover text (both drawn and reported to a TextListener with
 * its origin), hidden optional content, blend modes and soft masks, and together a Separation
 * colour space, an image XObject, an axial shading and a tiling pattern.
 */
package com.solvalio.pdf.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.support.PdfLexer;

import com.solvalio.font.GlyphRun;
import com.solvalio.pdf.text.TextListener;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Content that names resources (a Separation colour, an image, an axial shading, a tiling
 * pattern) draws through the document's loader with the right colours at known pixels.
 */
public class ResourceRenderTest {
	/**
	 * Arguments alternate between a key and a value. Keys must be Strings and values PdfObjects,
	 * and an odd count makes kv[i + 1] run past the end of the array.
	 */
	static PdfDictionary dict(Object... kv) {
		PdfDictionary d = new PdfDictionary();
		for (int i = 0; i < kv.length; i += 2)
			d.put((String) kv[i], (PdfObject) kv[i + 1]);
		return d;
	}

	/**
	 * Integers become PdfInteger, Strings become PdfName and anything else must already be a
	 * PdfObject, so array(0, 1) gives [0 1] and array("Separation") gives [/Separation].
	 */
	static PdfArray array(Object... items) {
		PdfArray a = new PdfArray();
		for (Object o : items)
			a.add(o instanceof Integer ? new PdfInteger((Integer) o) : o instanceof String ? new PdfName((String) o) : (PdfObject) o);
		return a;
	}

	static PdfDictionary fade(PdfArray c0, PdfArray c1) {
		// A type 2 function with N = 1 over the domain 0..1 goes linearly from C0 at 0 to C1 at 1.
		return dict("FunctionType", new PdfInteger(2), "Domain", array(0, 1), "C0", c0, "C1", c1, "N", new PdfInteger(1));
	}

	@Test
	public void textDrawsAndIsReported() throws Exception {
		PdfDictionary font = dict("Type", new PdfName("Font"), "Subtype", new PdfName("Type1"), "BaseFont", new PdfName("Helvetica"));
		PdfDictionary page = dict("Resources", dict("Font", dict("F1", font)));
		FontLoader loader = new PdfDocument().getLayerContext();
		PdfResources res = new PdfResources(page);
		String content = "BT /F1 40 Tf 10 20 Td (HH) Tj ET";
		// The text is 40-unit Helvetica at (10,20). Counting pixels whose blue byte is under 128
		// in the box x 10..70, y 20..50 avoids depending on exact glyph shapes.
		BufferedImage img = render(content, res, loader);
		int dark = 0;
		for (int x = 10; x < 70; x++)
			for (int y = 20; y < 50; y++)
				if ((at(img, x, y) & 0xff) < 128)
					dark++;
		assertTrue(dark > 100, "dark pixels: " + dark);
		assertEquals(0xffffff, at(img, 5, 10));

		OperatorCollector c = new OperatorCollector(res, loader, null);
		c.parse(new PdfLexer(new ByteArrayInputStream(content.getBytes())));
		final List<AffineTransform> origins = new ArrayList<AffineTransform>();
		// The same operators are walked again without drawing. The one Tj reports a single run
		// whose text-to-user transform carries the Td offset of (10,20).
		RenderContext.collectText(c.getOperators(), res, loader, new TextListener() {
			public void showText(GlyphRun run, AffineTransform textToUser) {
				origins.add(textToUser);
			}
		});
		assertEquals(1, origins.size());
		assertEquals(10, origins.get(0).getTranslateX(), 1e-9);
		assertEquals(20, origins.get(0).getTranslateY(), 1e-9);
	}

	@Test
	public void hiddenOptionalContentIsNotDrawn() throws Exception {
		PdfDictionary ocg = dict("Type", new PdfName("OCG"), "Name", new com.solvalio.pdf.objects.PdfByteString("L1"));
		PdfDictionary page = dict("Resources", dict("Properties", dict("oc1", ocg)));
		FontLoader loader = new PdfDocument().getLayerContext();
		// The layer is hidden in the loader's layer manager before rendering, so the red fill
		// inside /OC /oc1 BDC … EMC is skipped while the blue fill after EMC draws.
		loader.getLayerManager().getOrParseLayer(ocg).setVisible(false);
		BufferedImage img = render("/OC /oc1 BDC 1 0 0 rg 0 0 50 50 re f EMC 0 0 1 rg 50 50 50 50 re f", new PdfResources(page),
				loader);
		assertEquals(0xffffff, at(img, 25, 25));
		assertEquals(0x0000ff, at(img, 75, 75));
	}

	@Test
	public void blendModeAndSoftMask() throws Exception {
		PdfStream group = new PdfStream(dict("Type", new PdfName("XObject"), "Subtype", new PdfName("Form"), "BBox",
				array(0, 0, 100, 100), "Group", dict("S", new PdfName("Transparency"), "CS", new PdfName("DeviceRGB"))));
		group.setRawData("1 g 0 0 50 100 re f".getBytes());
		PdfDictionary mask = dict("Type", new PdfName("Mask"), "S", new PdfName("Luminosity"), "G", group);
		PdfDictionary page = dict("Resources", dict("ExtGState", dict("M", dict("BM", new PdfName("Multiply")), "S",
				dict("SMask", mask))));
		FontLoader loader = new PdfDocument().getLayerContext();
		// Red multiplied over the blue band gives (1·0, 0·0, 0·1) = black at (50,10). The mask
		// group fills only x 0..50 with white, so the red in the upper band shows at (25,75) and
		// is masked out at (75,75).
		BufferedImage img = render("0 0 1 rg 0 0 100 20 re f q /M gs 1 0 0 rg 0 0 100 20 re f Q q /S gs 1 0 0 rg 0 50 100 50 re f Q",
				new PdfResources(page), loader);
		assertEquals(0x000000, at(img, 50, 10));
		assertEquals(0xff0000, at(img, 25, 75));
		assertEquals(0xffffff, at(img, 75, 75));
	}

	/**
	 * Unlike RenderContextTest.render(String, PdfResources), this passes the resources and loader
	 * on to the renderer, not only to the parser.
	 */
	static BufferedImage render(String content, PdfResources res, FontLoader loader) throws PDFException {
		OperatorCollector c = new OperatorCollector(res, loader, null);
		c.parse(new PdfLexer(new ByteArrayInputStream(content.getBytes())));
		return RenderContextTest.render(c.getOperators(), res, loader);
	}

	static int at(BufferedImage img, int x, int y) {
		return img.getRGB(x, 99 - y) & 0xffffff;
	}

	@Test
	public void resourcesDraw() throws Exception {
		PdfStream image = new PdfStream(dict("Type", new PdfName("XObject"), "Subtype", new PdfName("Image"), "Width",
				new PdfInteger(2), "Height", new PdfInteger(1), "ColorSpace", new PdfName("DeviceRGB"), "BitsPerComponent",
				new PdfInteger(8)));
		image.setRawData(new byte[] { (byte) 255, 0, 0, 0, (byte) 255, 0 });
		PdfDictionary shading = dict("ShadingType", new PdfInteger(2), "ColorSpace", new PdfName("DeviceRGB"), "Coords",
				array(0, 0, 100, 0), "Function", fade(array(0, 0, 0), array(0, 0, 1)), "Extend",
				array(new PdfBoolean(true), new PdfBoolean(true)));
		PdfStream pattern = new PdfStream(dict("PatternType", new PdfInteger(1), "PaintType", new PdfInteger(1), "TilingType",
				new PdfInteger(1), "BBox", array(0, 0, 10, 10), "XStep", new PdfInteger(10), "YStep", new PdfInteger(10),
				"Resources", new PdfDictionary()));
		pattern.setRawData("0 1 0 rg 0 0 5 5 re f".getBytes());
		PdfArray separation = array("Separation", "Spot", "DeviceRGB", fade(array(1, 1, 1), array(1, 0, 0)));
		PdfDictionary resources = dict("ColorSpace", dict("CS0", separation), "XObject", dict("Im1", image), "Shading",
				dict("Sh1", shading), "Pattern", dict("P1", pattern));
		PdfDictionary page = dict("Resources", resources);

		FontLoader loader = new PdfDocument().getLayerContext();
		// Tint 1 in the Separation picks C1 = red for (10,10). The 2 × 1 image is scaled to 40 ×
		// 20 at x = 30, so its red pixel covers 30..50 and its green pixel covers 50..70. The
		// shading is clipped to the band y = 30..50. Tiling cells of 10 carry a 5 × 5 green
		// square.
		BufferedImage img = render("/CS0 cs 1 sc 0 0 20 20 re f q 40 0 0 20 30 0 cm /Im1 Do Q "
				+ "q 0 30 100 20 re W n /Sh1 sh Q /Pattern cs /P1 scn 0 60 100 40 re f", new PdfResources(page), loader);
		assertEquals(0xff0000, at(img, 10, 10));
		assertEquals(0xff0000, at(img, 35, 10));
		assertEquals(0x00ff00, at(img, 65, 10));
		// The shading runs from black at x = 0 to blue at x = 100, so x = 95 gives about 0.95 ×
		// 255 ≈ 242 and x = 5 about 13.
		assertTrue((at(img, 95, 40) & 0xff) > 200, Integer.toHexString(at(img, 95, 40)));
		assertTrue((at(img, 5, 40) & 0xff) < 40, Integer.toHexString(at(img, 5, 40)));
		// The cells start at 0, so (2,62) and (52,82) fall at (2,2) inside a cell, in the green
		// square, while (7,67) falls at (7,7), outside it.
		assertEquals(0x00ff00, at(img, 2, 62));
		assertEquals(0xffffff, at(img, 7, 67));
		assertEquals(0x00ff00, at(img, 52, 82));
	}
}
