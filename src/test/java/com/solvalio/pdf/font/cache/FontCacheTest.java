/*
 * Embeds a TrueType font from the system into a document opened from bytes, then loads it back
 * through FontLoader. It also checks that a bold sans Java font maps to the standard
 * Helvetica-Bold, and that two such fonts share one reference. The test is skipped when the font
 * file is absent.
 */
package com.solvalio.pdf.font.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.font.PDFFont;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.parser.XrefParser;
import com.solvalio.pdf.source.InputStreamPDFSource;
import com.solvalio.pdf.text.PageTextTest;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * Fonts added for new content: an embedded TrueType program and the standard font of a Java
 * font's family, each read back through the loader.
 */
public class FontCacheTest {

	@Test
	public void embeddedAndStandardFontsReadBack() throws Exception {
		File ttf = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
		Assumptions.assumeTrue(ttf.exists(), "needs fonts-dejavu-core");
		// An empty document, which gives the XrefParser something to read.
		byte[] pdf = PageTextTest.pdf(Arrays.<Object>asList("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [] /Count 0 >>"));
		FontLoader loader = new FontLoader(null, new XrefParser(new InputStreamPDFSource(new ByteArrayInputStream(pdf)), null));
		Hashtable<String, PdfRef> embedded = new Hashtable<String, PdfRef>();
		// Loading fills the embedded table keyed by font name; adding a 12-point derivation of
		// that font must return the reference recorded there.
		Font font = loader.getFontCache().loadFont(new FileInputStream(ttf), Font.TRUETYPE_FONT, embedded);
		PdfRef ref = loader.getFontCache().addFont(font.deriveFont(12f), true, 0);
		assertEquals(embedded.get(font.getFontName()), ref);
		PDFFont read = loader.loadFont((PdfDictionary) ref.resolve(), 10, null);
		assertTrue(read.isEmbedded());
		// The byte 0xE9 must decode back to é.
		assertEquals("H\u00e9!", read.bytesToCodes(new byte[] { 'H', (byte) 0xE9, '!' }).getText());
		assertEquals(7.52, read.getWidthOf('H'), 0.01);

		PdfRef bold = loader.getFontCache().addFont(new Font("SansSerif", Font.BOLD, 12), true, 0);
		assertEquals("Helvetica-Bold", ((PdfDictionary) bold.resolve()).getResolved("BaseFont").asString());
		// A bold Dialog at size 9 reuses the reference of bold SansSerif at size 12, so family and
		// style, not size, choose the standard font.
		assertEquals(bold, loader.getFontCache().addFont(new Font("Dialog", Font.BOLD, 9), true, 0));
	}
}
