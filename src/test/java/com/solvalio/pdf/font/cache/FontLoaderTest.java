/*
 * Builds bare font dictionaries and loads them through a FontLoader that has no document context,
 * then checks each font's widths, vertical metrics, glyph outlines and code-to-text mapping. A
 * width comes from built-in metrics or from the dictionary's own width arrays, and is scaled by
 * the size given to loadFont. A Type0 font takes its widths from its descendant CIDFont and its
 * text from its ToUnicode CMap.
 */
package com.solvalio.pdf.font.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.font.PDFFont;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfStream;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Fonts read from font dictionaries measure with the standard metrics or their Widths, and give
 * the text of their codes.
 */
public class FontLoaderTest {

	/**
	 * Returns a font dictionary with only Type, Subtype and BaseFont, so any width the loader
	 * reports must come from built-in metrics unless a test adds Widths, W or DW.
	 */
	static PdfDictionary font(String subtype, String baseFont) {
		PdfDictionary d = new PdfDictionary();
		d.put("Type", new PdfName("Font"));
		d.put("Subtype", new PdfName(subtype));
		d.put("BaseFont", new PdfName(baseFont));
		return d;
	}

	@Test
	public void standardFontsUseStandardWidths() throws Exception {
		FontLoader loader = new FontLoader(null, null);
		PDFFont helvetica = loader.loadFont(font("Type1", "Helvetica"), 10, null);
		// Widths come back in text space scaled by size: 6.67 at size 10 means 667 units per 1000,
		// since 667 * 10 / 1000 = 6.67.
		assertEquals(6.67, helvetica.getWidthOf('A'), 1e-6);
		assertEquals(10, helvetica.getSize(), 0);
		PDFFont times = loader.loadFont(font("Type1", "Times-Roman"), 1000, null);
		// At size 1000 the reported width equals the raw metric value.
		assertEquals(722, times.getWidthOf('A'), 1e-6);
		// Ascent and descent are also scaled by size, and descent is negative below the baseline.
		assertTrue(times.getAscent() > 600 && times.getDescent() < -100);
		PDFFont arial = loader.loadFont(font("TrueType", "Arial,Bold"), 1000, null);
		assertEquals(722, arial.getWidthOf('A'), 1e-6);
		// An outline is available even though the dictionary carries no embedded font program.
		assertFalse(helvetica.getGlyphShape('A').getBounds2D().isEmpty());
	}

	@Test
	public void widthsEntryWinsOverMetrics() throws Exception {
		PdfDictionary d = font("Type1", "Helvetica");
		// FirstChar and LastChar are both 65 ('A'), so Widths holds exactly one entry.
		d.put("FirstChar", new PdfInteger(65));
		d.put("LastChar", new PdfInteger(65));
		PdfArray widths = new PdfArray();
		widths.add(new PdfInteger(500));
		d.put("Widths", widths);
		PDFFont f = new FontLoader(null, null).loadFont(d, 2, null);
		// The Widths value 500 replaces the built-in metric: 500 * 2 / 1000 = 1.0 rather than 667
		// * 2 / 1000.
		assertEquals(1.0, f.getWidthOf('A'), 1e-6);
	}

	@Test
	public void identityCidFontTextComesFromToUnicode() throws Exception {
		PdfDictionary cid = font("CIDFontType2", "Gothic");
		// DW is the width used for every CID that W does not list.
		cid.put("DW", new PdfInteger(1000));
		PdfArray w = new PdfArray();
		// W in its start-then-array form: CID 5 gets 250, and a longer inner array would give
		// widths to CIDs 6, 7 and so on.
		w.add(new PdfInteger(5));
		PdfArray five = new PdfArray();
		five.add(new PdfInteger(250));
		w.add(five);
		cid.put("W", w);
		PdfArray descendants = new PdfArray();
		descendants.add(cid);
		PdfDictionary type0 = font("Type0", "Gothic");
		type0.put("Encoding", new PdfName("Identity-H"));
		type0.put("DescendantFonts", descendants);
		PdfStream toUnicode = new PdfStream();
		toUnicode.setRawData("begincmap 1 beginbfrange <0004> <0006> <0048> endbfrange endcmap".getBytes(StandardCharsets.ISO_8859_1));
		type0.put("ToUnicode", toUnicode);
		PDFFont f = new FontLoader(null, null).loadFont(type0, 10, null);
		assertTrue(f.isCidFont());
		// Identity-H reads two bytes per code, high byte first, so these six bytes are codes 4, 5
		// and 6.
		assertEquals("HIJ", f.bytesToCodes(new byte[] { 0, 4, 0, 5, 0, 6 }).getText());
		// CID 5 takes its W width, 250 * 10 / 1000 = 2.5, while CID 4 falls back to DW, 1000 * 10
		// / 1000 = 10.
		assertEquals(2.5, f.getWidthOf((char) 5), 1e-6);
		assertEquals(10.0, f.getWidthOf((char) 4), 1e-6);
	}
}
