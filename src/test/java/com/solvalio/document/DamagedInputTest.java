/*
 * Each test builds a small PDF from object strings through PageTextTest.pdf, where the n-th
 * argument is referenced as object n. It then checks that opening it gives usable values instead
 * of failing. The first file has a Pages node that lists the root again, a page reachable twice,
 * an outline item that is its own first child, a zero-sized MediaBox and a Rotate of 45. The
 * second draws text with a Type0 font whose encoding is a one-byte CMap stream.
 */
package com.solvalio.document;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.pdf.text.PageTextTest;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Files that real producers or damage make: loops in the page tree and the outline, odd page
 * boxes, a composite font with a one-byte CMap of its own.
 */
public class DamagedInputTest {

	/**
	 * The arguments are copied into an ArrayList, since the pdf helper is given a List.
	 */
	private static PdfDocument open(Object... objects) throws Exception {
		return new PdfDocument(new ByteArrayInputStream(PageTextTest.pdf(new ArrayList<Object>(Arrays.asList(objects)))), null);
	}

	@Test
	public void loopsInPageTreeAndOutlineAndOddBoxesOpen() throws Exception {
		// Object 4 lists page 3 again and points back to object 2, making a loop; object 6 names
		// itself as /First, looping the outline.
		PdfDocument doc = open("<< /Type /Catalog /Pages 2 0 R /Outlines 5 0 R >>",
				"<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
				"<< /Type /Pages /Parent 2 0 R /Kids [3 0 R 2 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 0 0] /Rotate 45 >>",
				"<< /Type /Outlines /First 6 0 R /Last 6 0 R >>",
				"<< /Title (A) /Parent 5 0 R /First 6 0 R /Dest [4 0 R /Fit] >>");
		// Page 3 is reached through both object 2 and object 4, yet it counts once.
		assertEquals(1, doc.getPageCount());
		Page page = doc.getPageAt(0);
		// A Rotate of 45 is not a multiple of 90 and reads as 0.
		assertEquals(0, page.getRotation());
		// A MediaBox of zero size gives a page 612 points wide, and the render at 72 dpi matches
		// it.
		assertEquals(612, page.getWidth(), 0.01);
		assertEquals(612, page.getImage(72).getWidth());
	}

	@Test
	public void compositeFontWithOneByteCMapGivesText() throws Exception {
		// One-byte codespace 00 to FF, with codes mapped to CIDs 0 to 255 in one range.
		String cmap = "begincmap 1 begincodespacerange <00> <FF> endcodespacerange 1 begincidrange <00> <FF> 0 endcidrange endcmap";
		// The ToUnicode range maps codes 21 to 7E onto the same Unicode values, so the string
		// bytes 48 69 21 come out as "Hi!".
		PdfDocument doc = open("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"BT /F1 12 Tf 10 50 Td <486921> Tj ET".getBytes(StandardCharsets.ISO_8859_1),
				"<< /Type /Font /Subtype /Type0 /BaseFont /X /Encoding 6 0 R /ToUnicode 7 0 R /DescendantFonts [8 0 R] >>",
				cmap.getBytes(StandardCharsets.ISO_8859_1),
				"begincmap 1 begincodespacerange <00> <FF> endcodespacerange 1 beginbfrange <21> <7E> <0021> endbfrange endcmap"
						.getBytes(StandardCharsets.ISO_8859_1),
				"<< /Type /Font /Subtype /CIDFontType2 /BaseFont /X /CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >> /DW 600 >>");
		assertEquals("Hi!", doc.getPageAt(0).extractText());
	}
}
