/*
 * Builds small PDFs by hand, object by object, and checks text from several kinds of font:
 * extraction, words and their bounds in display space, search and selection, copy permissions,
 * named CMaps, kerning, vertical metrics and the page rendered at 72 dpi. pdf() writes the objects
 * with a matching cross-reference table; document() makes the four-font page most tests use, and
 * onePage makes a page with a single font resource. Tests that need the system TrueType file are
 * skipped, not failed, when it is absent. The page is 200 points high, so display y is 200 minus
 * user y.
 */
package com.solvalio.pdf.text;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.solvalio.document.Page;
import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.permissions.EncryptionMethod;
import com.solvalio.pdf.permissions.PermissionSettings;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * A page with text in a standard font, an embedded TrueType font, a Type 3 font and a CID font
 * (Identity-H with ToUnicode): its text, words and their places, search, and the rendered page.
 * The page is 300 x 200 points.
 */
public class PageTextTest {
	/**
	 * A system font file; document() embeds its bytes once and both the simple TrueType font and
	 * the CID font use them.
	 */
	private static final File TTF = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

	private static byte[] latin1(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * A PDF file of the given objects (object n is objects[n - 1]; byte arrays are stream data
	 * whose dictionary is the preceding string up to "stream").
	 */
	public static byte[] pdf(List<Object> objects) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(latin1("%PDF-1.4\n"));
		int[] offsets = new int[objects.size()];
		for (int i = 0; i < objects.size(); i++) {
			// Each offset is taken before the "n 0 obj" line, as the cross-reference table needs.
			offsets[i] = out.size();
			out.write(latin1((i + 1) + " 0 obj\n"));
			Object o = objects.get(i);
			if (o instanceof byte[]) {
				byte[] data = (byte[]) o;
				// A byte array gets a dictionary of its own holding only its Length.
				out.write(latin1("<< /Length " + data.length + " >>\nstream\n"));
				out.write(data);
				out.write(latin1("\nendstream"));
			} else {
				out.write(latin1((String) o));
			}
			out.write(latin1("\nendobj\n"));
		}
		int xref = out.size();
		// Entry 0 heads the free list; every entry is exactly 20 bytes: ten-digit offset,
		// generation, a type letter and a two-byte line end.
		StringBuilder sb = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		for (int offset : offsets) {
			sb.append(String.format("%010d 00000 n \n", offset));
		}
		// Size counts entry 0 too, and the catalog is always object 1.
		sb.append("trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
		out.write(latin1(sb.toString()));
		return out.toByteArray();
	}

	private static PdfDocument document() throws Exception {
		// Skips rather than fails when the font file is missing.
		Assumptions.assumeTrue(TTF.exists(), "needs fonts-dejavu-core");
		byte[] ttf = Files.readAllBytes(TTF.toPath());
		TrueTypeFont font = new TTFParser().parse(new ByteArrayInputStream(ttf));
		String cidText = "\u0416\u0443\u043A";
		StringBuilder gids = new StringBuilder();
		StringBuilder toUnicode = new StringBuilder("begincmap " + cidText.length() + " beginbfchar ");
		for (char c : cidText.toCharArray()) {
			// Each character becomes its glyph ID in the embedded font as four hex digits; with
			// Identity-H and an Identity CIDToGIDMap that two-byte code is the glyph ID, and the
			// ToUnicode entry maps it back to the character.
			String gid = String.format("%04X", font.getUnicodeCmap().getGlyphId(c));
			gids.append(gid);
			toUnicode.append("<" + gid + "> <" + String.format("%04X", (int) c) + "> ");
		}
		toUnicode.append("endbfchar endcmap");
		// Four lines at user baselines 160, 130, 100 and 70, which are 40, 70, 100 and 130 in
		// display space.
		String content = "BT /F1 12 Tf 20 160 Td (Hello World) Tj ET\n" + "BT /F2 12 Tf 20 130 Td (Embedded text) Tj ET\n"
				+ "BT /F3 20 Tf 20 100 Td (AAA) Tj ET\n" + "BT /F4 12 Tf 20 70 Td <" + gids + "> Tj ET\n";
		List<Object> objects = new ArrayList<Object>();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
		objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] /Contents 4 0 R /Resources << /Font << /F1 5 0 R /F2 6 0 R /F3 9 0 R /F4 11 0 R >> >> >>");
		objects.add(latin1(content));
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		objects.add("<< /Type /Font /Subtype /TrueType /BaseFont /DejaVuSans /Encoding /WinAnsiEncoding /FontDescriptor 7 0 R >>");
		objects.add("<< /Type /FontDescriptor /FontName /DejaVuSans /Flags 32 /Ascent 760 /Descent -240 /FontBBox [-1021 -463 1793 1232] /ItalicAngle 0 /CapHeight 729 /StemV 80 /FontFile2 8 0 R >>");
		objects.add(ttf);
		// FontMatrix scales 1000 glyph units to one text unit, so at size 20 each A is a filled 10
		// x 14 point box advancing 600 units, 12 points.
		objects.add("<< /Type /Font /Subtype /Type3 /FontMatrix [0.001 0 0 0.001 0 0] /FontBBox [0 0 500 700] /Encoding << /Differences [65 /box] >> /CharProcs << /box 10 0 R >> /FirstChar 65 /LastChar 65 /Widths [600] >>");
		objects.add(latin1("500 0 0 0 500 700 d1 0 0 500 700 re f"));
		objects.add("<< /Type /Font /Subtype /Type0 /BaseFont /DejaVuSans /Encoding /Identity-H /DescendantFonts [12 0 R] /ToUnicode 13 0 R >>");
		objects.add("<< /Type /Font /Subtype /CIDFontType2 /BaseFont /DejaVuSans /CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >> /FontDescriptor 14 0 R /CIDToGIDMap /Identity /DW 600 >>");
		objects.add(latin1(toUnicode.toString()));
		objects.add("<< /Type /FontDescriptor /FontName /DejaVuSans /Flags 4 /Ascent 760 /Descent -240 /FontBBox [-1021 -463 1793 1232] /ItalicAngle 0 /CapHeight 729 /StemV 80 /FontFile2 8 0 R >>");
		// Objects 1 to 14 in order: catalog, pages, page, content, then the fonts, the
		// descriptors, the font file, the Type 3 glyph procedure and the ToUnicode stream.
		return new PdfDocument(new ByteArrayInputStream(pdf(objects)), null);
	}

	@Test
	public void textOfEveryFontKindComesBack() throws Exception {
		Page page = document().getPageAt(0);
		// Lines come back in the order drawn, joined by newlines with none at the end.
		assertEquals("Hello World\nEmbedded text\nAAA\n\u0416\u0443\u043A", page.extractText());
		assertEquals(page.extractText(), page.getPageText());
	}

	@Test
	public void documentTextAndTextPositionsCarryTheDemoWords() throws Exception {
		PdfDocument doc = document();
		// demo mode: with 11 tokens (delimiters included) the words reached at counts 3 and 9 become DEMO
		assertEquals("Hello DEMO\nEmbedded text\nDEMO\n\u0416\u0443\u043A", doc.getPageLabel(0));
		assertEquals(doc.getPageLabel(0), doc.getBaseUrl());
		Vector<TextPosition> runs = doc.getPageTextPositions(0);
		assertEquals(4, runs.size());
		assertEquals("Hello World", runs.get(0).getText());
		assertTrue(runs.get(3).getText().endsWith("DEMO"), "the run at index 3 carries DEMO");
		Vector<TextPosition> parts = doc.getTextPositionsWithDelimiters(0, "l");
		assertEquals("[He, o Wor, d, DEMO, AAA, \u0416\u0443\u043A]", parts.toString());
	}

	@Test
	public void wordsAndPositionsComeBackWithDemoSubstitutions() throws Exception {
		PdfDocument doc = document();
		Vector<String> words = doc.getWordsOnPage(0);
		// demo mode puts "Demo" in place of the word at index 3 (of 6: interval 6, offset 3)
		assertEquals("[Hello, World, Embedded, Demo, AAA, \u0416\u0443\u043A]", words.toString());
		Vector<TextPosition> positions = doc.getWordPositions(0);
		assertEquals(6, positions.size());
		assertEquals("World", positions.get(1).getText());
		Rectangle2D world = positions.get(1).getBounds();
		// "Hello " is 30.672 points wide in Helvetica 12; display space has y down
		assertEquals(20 + 30.672, world.getMinX(), 0.01);
		assertTrue(world.getMinY() < 40 && world.getMaxY() > 40, "World sits on the baseline at y 40");
		assertEquals("DEMO", positions.get(3).getText());
	}

	@Test
	public void searchFindsAWordAtItsPlaceAndMissesOthers() throws Exception {
		Page page = document().getPageAt(0);
		// "text" appears once, in "Embedded text"; its bounds lie right of x 60 and across the
		// display line at y 70.
		Vector<TextPosition> found = page.searchText("text", true, true);
		assertEquals(1, found.size());
		Rectangle2D r = found.get(0).getBounds();
		assertTrue(r.getMinX() > 60 && r.getMaxY() > 70 && r.getMinY() < 70, "text on the line at y 70");
		assertTrue(page.searchText("nowhere", false, false).isEmpty());
		// With the same flags "Embed" is not found although "Embedded" starts with it, so these
		// flags match whole words only.
		assertTrue(page.searchText("Embed", true, true).isEmpty());
		// A display rectangle from y 25 to 45 covers only the first line, whose baseline is at 40.
		assertEquals("Hello World", page.selectText(new Rectangle2D.Double(10, 25, 280, 20)).getText());
		// Selecting from x 55 on the first line to x 55 on the second starts after "Hello ", which
		// ends at 50.67, and stops inside "Embedded".
		assertEquals("World\nEmbed", page.selectText(new Point2D.Double(55, 35), new Point2D.Double(55, 65)).getText());
		// The context is the whole page text, lines joined by single spaces.
		assertEquals("Hello World Embedded text AAA \u0416\u0443\u043A", page.findText("text").get(0).getContext());
		// With these flags the upper-case form finds nothing, while the plain call above finds
		// "text".
		assertTrue(page.findText("TEXT", true, false).isEmpty());
	}

	@Test
	public void pageTextOfADocumentThatForbidsCopyingIsRefusedButSearchable() throws Exception {
		PdfDocument doc = document();
		// Copying is disallowed; the document is saved and reopened from the bytes so the
		// permissions come from the written encryption.
		doc.setPasswords("owner", "", new PermissionSettings().setAllowed(EncryptionMethod.COPY, false), null, 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.save(out);
		Page page = new PdfDocument(new ByteArrayInputStream(out.toByteArray()), null).getPageAt(0);
		try {
			page.extractText();
			fail("text extracted against the permissions");
		} catch (PDFPermissionException e) {
			// refused, as BaseDocument refuses the same text
		}
		// Search on the same page still finds the word.
		assertEquals(1, page.searchText("World", true, true).size());
	}

	/**
	 * Named CMaps (mixed one and two byte Shift-JIS codes; vertical UCS-2) give their text through
	 * the Japan1 collection and lay out by CID widths; a ligature gives its letters, a raised
	 * character stays in its word, and a form's text comes back.
	 */
	@Test
	public void namedCMapsLigaturesRaisedTextAndFormsComeBack() throws Exception {
		// F1 shows Shift-JIS codes through 90ms-RKSJ-H and F2 UCS-2 codes through the vertical
		// UniJIS-UCS2-V; F3 shows code 1, then raises "2" by 5 with Ts, and the form X1 is drawn
		// translated to 20, 40.
		String content = "BT /F1 16 Tf 20 160 Td <93fa967b20414243> Tj ET BT /F2 16 Tf 250 150 Td <65e5672c> Tj ET\n"
				+ "BT /F3 10 Tf 20 100 Td (o\\001ce) Tj 0 -30 Td (E=mc) Tj 5 Ts (2) Tj ET q 1 0 0 1 20 40 cm /X1 Do Q";
		List<Object> objects = new ArrayList<Object>();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
		objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] /Contents 4 0 R /Resources << /Font << /F1 5 0 R /F2 6 0 R /F3 8 0 R >> /XObject << /X1 9 0 R >> >> >>");
		objects.add(latin1(content));
		objects.add("<< /Type /Font /Subtype /Type0 /BaseFont /Mincho /Encoding /90ms-RKSJ-H /DescendantFonts [7 0 R] >>");
		objects.add("<< /Type /Font /Subtype /Type0 /BaseFont /Mincho /Encoding /UniJIS-UCS2-V /DescendantFonts [7 0 R] >>");
		// Both Type0 fonts share this CID font: default width 1000 and 500 for CIDs 231 to 325.
		objects.add("<< /Type /Font /Subtype /CIDFontType0 /BaseFont /Mincho /CIDSystemInfo << /Registry (Adobe) /Ordering (Japan1) /Supplement 6 >> /DW 1000 /W [231 325 500] >>");
		// Differences put ffi at code 1, so (o\001ce) reads as "office".
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding << /Differences [1 /ffi] >> >>");
		objects.add("<< /Type /XObject /Subtype /Form /BBox [0 0 100 20] /Length 36 /Resources << /Font << /F3 8 0 R >> >> >>\nstream\nBT /F3 10 Tf 0 5 Td (inside) Tj ET\nendstream");
		Page page = new PdfDocument(new ByteArrayInputStream(pdf(objects)), null).getPageAt(0);
		assertEquals("\u65e5\u672c ABC\n\u65e5\u672c\noffice\nE=mc2\ninside", page.extractText());
		Rectangle2D abc = page.searchText("ABC", true, true).get(0).getBounds();
		// The expected numbers mean the two full-width characters advance 16 each at size 16 and
		// the space and each letter 8, 500 units, so ABC starts at 20 + 16 + 16 + 8 and is 24
		// wide.
		assertEquals(20 + 16 + 16 + 8, abc.getMinX(), 0.01);
		assertEquals(24, abc.getWidth(), 0.01);
		Rectangle2D column = page.searchText("\u65e5\u672c", true, true).get(1).getBounds();
		// The vertical run starts at user 250, 150: display y is 200 - 150 = 50 and x is 250 - 8,
		// half the 1000-unit width, giving 16 wide and two 16-point glyphs tall.
		assertEquals(new Rectangle2D.Double(242, 50, 16, 32), column);
		// The ligature's three letters make "office" searchable as one word.
		assertEquals(1, page.searchText("office", true, true).size());
	}

	/**
	 * A one-page document (300 x 200) whose content uses font F1 (the first of the objects; the
	 * others follow as objects 6...).
	 */
	private static PdfDocument onePage(String content, String... fontObjects) throws Exception {
		// Objects 1 to 4 are fixed, so F1 is always object 5 and later font objects become 6, 7
		// and so on, the numbers they must use to refer to each other.
		List<Object> objects = new ArrayList<Object>();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
		objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>");
		objects.add(latin1(content));
		objects.addAll(java.util.Arrays.asList(fontObjects));
		return new PdfDocument(new ByteArrayInputStream(pdf(objects)), null);
	}

	/**
	 * TJ kerning and Td gaps part words, also in the shown strings of getPageTextPositions; letter
	 * spacing (Tc) and a gap under half a space between one-letter strings do not.
	 */
	@Test
	public void kerningGapsPartWordsButLetterSpacingDoesNot() throws Exception {
		PdfDocument doc = onePage("BT /F1 10 Tf 20 160 Td [(The)-333(parser)-292(is)] TJ ET BT /F1 10 Tf 3 Tc 20 130 Td (Spaced) Tj ET\n"
				+ "BT /F1 10 Tf 20 100 Td (S) Tj 7 0 Td (p) Tj 12 0 Td (x) Tj ET", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		Page page = doc.getPageAt(0);
		// Kerning of -333 and -292 at size 10 opens gaps taken as spaces, while Tc 3 keeps
		// "Spaced" whole; p starts 0.33 past the 6.67-point S, under half Helvetica's 2.78-point
		// space, while x starts 6.44 past the end of p.
		assertEquals("The parser is\nSpaced\nSp x", page.extractText());
		// The strings of the TJ array come back as one run, with the kerning gaps turned into
		// spaces.
		assertEquals("The parser is", doc.getPageTextPositions(0).get(0).getText());
		// "The" is 17.23 points wide in Helvetica 10, the kerning 3.33
		assertEquals(20 + 17.23 + 3.33, page.searchText("parser", true, true).get(0).getBounds().getMinX(), 0.01);
		assertEquals(1, page.searchText("Spaced", true, true).size());
		// Display y 60 to 75 covers the "Spaced" line, whose baseline is at 70.
		assertEquals("Spaced", page.selectText(new Rectangle2D.Double(15, 60, 100, 15)).getText());
		// findText matches "sp x" against "Sp x" regardless of case.
		assertEquals("The parser is Spaced Sp x", page.findText("sp x").get(0).getContext());
	}

	/**
	 * Vertical text takes its advances and glyph places from W2 and DW2 and the vertical forms of
	 * its -V CMap (U+3002 is CID 7888, not the horizontal 635); positive TJ numbers move down.
	 */
	@Test
	public void verticalTextTakesItsMetricsFromW2AndDW2() throws Exception {
		Page page = onePage("BT /F1 10 Tf 100 150 Td [<0041> 100 <30020042>] TJ ET",
				"<< /Type /Font /Subtype /Type0 /BaseFont /Mincho /Encoding /UniJIS-UCS2-V /DescendantFonts [6 0 R] >>",
				"<< /Type /Font /Subtype /CIDFontType0 /BaseFont /Mincho /CIDSystemInfo << /Registry (Adobe) /Ordering (Japan1) /Supplement 6 >>"
						+ " /DW2 [500 -800] /W2 [7888 [-500 500 880] 35 35 -600 250 700] >>").getPageAt(0);
		assertEquals("A\u3002B", page.extractText());
		// A: advance 8, glyph 500 units below the vertical origin, so its cell (880 units above
		// the baseline) starts 3.8 above it; B starts 8 + 1 + 5 down the column, its vertical
		// origin 700 units above and 250 right of its horizontal one
		Rectangle2D a = page.searchText("A", true, false).get(0).getBounds();
		Rectangle2D b = page.searchText("B", true, false).get(0).getBounds();
		// A's left edge is 5 left of x 100, half a 1000-unit width at size 10, and B's 2.5 left,
		// its vx of 250; the heights are the vertical advances, 800 and 600 units.
		double[] expected = { 95, 50 - 3.8, 8, 97.5, 50 + 14 - 1.8, 6 };
		double[] actual = { a.getMinX(), a.getMinY(), a.getHeight(), b.getMinX(), b.getMinY(), b.getHeight() };
		assertArrayEquals(expected, actual, 0.01);
	}

	@Test
	public void renderedPageIsDarkWhereTheTextIs() throws Exception {
		BufferedImage image = document().getPageAt(0).getImage(72);
		// Each rectangle sits on one line, at display baselines 40, 70, 100 and 130, one pixel per
		// point at 72 dpi.
		assertTrue(dark(image, new Rectangle(20, 28, 60, 14)) > 30, "Hello World");
		assertTrue(dark(image, new Rectangle(20, 58, 60, 14)) > 30, "Embedded text");
		// The Type 3 glyphs are solid 10 x 14 fills, hence the higher count.
		assertTrue(dark(image, new Rectangle(20, 86, 30, 14)) > 100, "Type 3 boxes");
		assertTrue(dark(image, new Rectangle(20, 120, 30, 14)) > 20, "CID text");
		// Nothing is drawn in the lower right area, so no pixel there is dark.
		assertEquals(0, dark(image, new Rectangle(150, 140, 140, 55)));
	}

	private static int dark(BufferedImage image, Rectangle r) {
		int n = 0;
		for (int y = r.y; y < r.y + r.height; y++) {
			for (int x = r.x; x < r.x + r.width; x++) {
				// Only the blue channel is tested: a value below 128 counts as dark.
				if ((image.getRGB(x, y) & 0xff) < 128) {
					n++;
				}
			}
		}
		return n;
	}
}
