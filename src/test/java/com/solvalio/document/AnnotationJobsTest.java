/*
 * Each test builds a document in memory, runs one job, then saves and reopens it through reopen,
 * so only what was actually written to bytes is checked. Most checks sample a 72 dpi render with
 * rgb: a box at (10, 10) sized 50 by 40 shows as pixels 10 to 60 across and 10 to 50 down, so (35,
 * 30) is its centre. square is the shared fixture: a blue-filled box whose contents text "box"
 * identifies it after it is read back. The files for the FDF and XFDF round trips go into a JUnit
 * temporary directory.
 */
package com.solvalio.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.annotation.AnnotationPaintable;
import com.solvalio.pdf.annotation.FileAttachmentAnnotation;
import com.solvalio.pdf.annotation.LineAnnotation;
import com.solvalio.pdf.annotation.LinkAnnotation;
import com.solvalio.pdf.annotation.PdfAnnotation;
import com.solvalio.pdf.annotation.PolygonMeasure;
import com.solvalio.pdf.annotation.RedactAnnotation;
import com.solvalio.pdf.annotation.SquareAnnotation;
import com.solvalio.pdf.annotation.TextAnnotation;
import com.solvalio.pdf.annotation.WidgetAnnotation;
import com.solvalio.pdf.text.PageTextTest;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Annotations through PdfDocument and Page: added, saved and read back, rendered, flattened,
 * exported and imported, and redactions applied. Pages are 200 points high, so page space and
 * rendered pixels at 72 dpi coincide.
 */
public class AnnotationJobsTest {
	/**
	 * The null second argument opens the saved bytes without a password.
	 */
	static PdfDocument reopen(PdfDocument doc) throws Exception {
		return new PdfDocument(new ByteArrayInputStream(PdfDocumentTest.save(doc)), null);
	}

	static int rgb(Page page, int x, int y) throws Exception {
		// Masking off the alpha byte lets the asserts compare plain RGB values such as 0x0000ff.
		return page.getImage(72).getRGB(x, y) & 0xffffff;
	}

	static SquareAnnotation square(double x, double y) {
		SquareAnnotation s = new SquareAnnotation(200, null);
		// Centre of these bounds is (10 + 25, 10 + 20) = (35, 30), the pixel the tests sample for
		// blue.
		s.setBounds(new Rectangle2D.Double(x, y, 50, 40));
		s.setInteriorColor(Color.blue);
		s.setContents("box");
		return s;
	}

	@Test
	public void annotationsAreAddedSavedReadBackAndRendered() throws Exception {
		PdfDocument doc = new PdfDocument();
		Page page = doc.addBlankPage(200, 200);
		PolygonMeasure polygon = new PolygonMeasure(200, null, null);
		polygon.getPoints().add(100, 10);
		polygon.getPoints().add(190, 10);
		polygon.getPoints().add(190, 60);
		polygon.refreshPath();
		Map<Integer, Vector<AnnotationPaintable>> bulk = new HashMap<Integer, Vector<AnnotationPaintable>>();
		// The map is keyed by page index; the three annotations read back in this order, at list
		// positions 0, 1 and 2.
		bulk.put(0, new Vector<AnnotationPaintable>(Arrays.asList(square(10, 10), polygon, new LineAnnotation("a line", 10, 100, 150, 100, "LineArrow", 200, null))));
		doc.applyOptionalContent(bulk);
		// The attachment comes fourth, at index 3, identified by its contents text "file".
		page.addAnnotation(new FileAttachmentAnnotation("data".getBytes("US-ASCII"), "f.txt", null, null, "file", null));
		TextAnnotation note = new TextAnnotation(200, null);
		page.addAnnotation(note);
		assertNotNull(page.selectAnnotation(note));
		// The note is added and removed again, so it is not among the annotations counted after
		// the reload.
		page.removeAnnotation(note);
		try {
			// A second removal of the same annotation has to throw PDFException rather than pass
			// silently.
			page.removeAnnotation(note);
			fail("removed twice");
		} catch (PDFException expected) {
		}

		Page back = reopen(doc).getPageAt(0);
		List<AnnotationPaintable> list = back.getAnnotationList();
		// Three annotations from the map plus the file attachment.
		assertEquals(4, list.size());
		SquareAnnotation s = (SquareAnnotation) list.get(0);
		assertEquals(new Rectangle2D.Double(10, 10, 50, 40), s.getBounds());
		assertEquals(Color.blue, s.getInteriorColor());
		// No border colour was set, yet it reads back as black.
		assertEquals(Color.black, s.getColor());
		assertEquals("box", s.getContentsText());
		assertTrue(list.get(1) instanceof PolygonMeasure);
		assertEquals("a line", ((PdfAnnotation) list.get(2)).getContentsText());
		assertEquals("file", ((PdfAnnotation) list.get(3)).getContentsText());
		// The appearances read back draw: the square's interior and the polygon's black edge.
		assertEquals(0x0000ff, rgb(back, 35, 30));
		// (150, 10) lies on the polygon edge running from (100, 10) to (190, 10).
		assertEquals(0, rgb(back, 150, 10));
	}

	@Test
	public void flattenDrawsTheAnnotationsIntoTheContent() throws Exception {
		PdfDocument doc = new PdfDocument();
		Page page = doc.addBlankPage(200, 200);
		page.addAnnotation(square(10, 10));
		LinkAnnotation link = new LinkAnnotation(200, null);
		link.setBounds(new Rectangle2D.Double(100, 100, 20, 20));
		page.addAnnotation(link);
		// Only the square is counted; the link annotation stays an annotation, as the two checks
		// after the reload show.
		assertEquals(1, doc.flattenAnnotations(false, false));
		Page back = reopen(doc).getPageAt(0);
		assertEquals(1, back.getAnnotationList().size());
		assertTrue(back.getAnnotationList().get(0) instanceof LinkAnnotation);
		// The blue now comes from the page content, since the square is no longer in the
		// annotation list.
		assertEquals(0x0000ff, rgb(back, 35, 30));
		// an annotation read without an appearance gets one drawn
		doc = new PdfDocument(new ByteArrayInputStream(PageTextTest.pdf(Arrays.<Object> asList("<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>", "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Annots [4 0 R] >>",
				"<< /Type /Annot /Subtype /Square /Rect [10 150 60 190] /IC [0 0 1] >>"))), null);
		// This square has no /AP, yet it is still counted and drawn. Its /Rect [10 150 60 190] in
		// bottom-up page space on a 200-high page covers pixel rows 10 to 50 and columns 10 to 60,
		// so (35, 30) turns blue.
		assertEquals(1, doc.flattenAnnotations(false, false));
		assertEquals(0x0000ff, rgb(doc.getPageAt(0), 35, 30));
	}

	/** A document with a text field whose widget appearance is a green box. */
	static PdfDocument form() throws Exception {
		// Fills the 50 by 20 form box in green; its length goes into /Length so that the stream
		// reads back. The widget /Rect [10 150 60 170] covers pixel rows 30 to 50, which holds the
		// sampled point (35, 40).
		String ap = "0 1 0 rg 0 0 50 20 re f";
		return new PdfDocument(new ByteArrayInputStream(PageTextTest.pdf(Arrays.<Object> asList(
				"<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R] >> >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Annots [4 0 R] >>",
				"<< /Type /Annot /Subtype /Widget /FT /Tx /T (name) /F 4 /Rect [10 150 60 170] /P 3 0 R /AP << /N 5 0 R >> >>",
				"<< /Type /XObject /Subtype /Form /BBox [0 0 50 20] /Length " + ap.length() + " >> stream\n" + ap + "\nendstream"))), null);
	}

	@Test
	public void fieldsAreFlattenedOneByOneOrAllTogether() throws Exception {
		PdfDocument doc = form();
		Page page = doc.getPageAt(0);
		// The one widget on the page is flattened on its own; the green box must still show after
		// the reload.
		page.addFieldAnnotation((WidgetAnnotation) page.getAnnotationList().get(0));
		Page back = reopen(doc).getPageAt(0);
		assertEquals(0x00ff00, rgb(back, 35, 40));

		doc = form();
		// With the third argument true, the field widget is flattened too: the copy read back has
		// no annotations and no AcroForm, yet still shows the green box.
		assertEquals(1, doc.flattenAnnotations(false, false, true));
		PdfDocument flat = reopen(doc);
		assertTrue(flat.getPageAt(0).getAnnotationList().isEmpty());
		assertNull(flat.getCatalog2().getResolved("AcroForm"));
		assertEquals(0x00ff00, rgb(flat.getPageAt(0), 35, 40));
	}

	@Test
	public void annotationsGoThroughFdfAndXfdfIntoAnotherDocument(@TempDir Path dir) throws Exception {
		PdfDocument doc = new PdfDocument();
		doc.addBlankPage(200, 200).addAnnotation(square(10, 10));
		// Read back, the document has a file identifier, which XFDF carries as hex.
		PdfDocument source = reopen(doc);
		// Both exports are written to real files so that the file-based readers can be tested as
		// well as the stream ones.
		String xfdf = dir.resolve("a.xfdf").toString(), fdf = dir.resolve("a.fdf").toString();
		source.exportXfdf(xfdf, null);
		source.exportFdf(fdf, null);
		ByteArrayOutputStream annots = new ByteArrayOutputStream();
		// exportAnnotations writes XFDF to a stream, which way 2 reads back through readXfdf.
		source.exportAnnotations(annots);
		// Five routes into a fresh 200 by 200 page: way 0 an XFDF file, 1 an FDF path, 2 the XFDF
		// stream, 3 copyDocument, 4 an FDF input stream. Each must give the same bounds, text and
		// blue pixel.
		for (int way = 0; way < 5; way++) {
			PdfDocument target = new PdfDocument();
			target.addBlankPage(200, 200);
			if (way == 0)
				target.readXfdfFile(xfdf);
			else if (way == 1)
				target.readFdf(fdf);
			else if (way == 2)
				target.readXfdf(new ByteArrayInputStream(annots.toByteArray()));
			else if (way == 3)
				target.copyDocument(source);
			else {
				FileInputStream in = new FileInputStream(fdf);
				target.readFdf(in);
				in.close();
			}
			Page back = reopen(target).getPageAt(0);
			SquareAnnotation s = (SquareAnnotation) back.getAnnotationList().get(0);
			// The way number in the message names the route that failed.
			assertEquals(new Rectangle2D.Double(10, 10, 50, 40), s.getBounds(), "way " + way);
			assertEquals("box", s.getContentsText());
			assertEquals(0x0000ff, rgb(back, 35, 30));
		}
		try {
			// XML cut off inside open elements must come back as a PDFException.
			new PdfDocument().readXfdf(new ByteArrayInputStream("<xfdf><annots>".getBytes("UTF-8")));
			fail("malformed XFDF read");
		} catch (PDFException expected) {
		}
	}

	@Test
	public void redactionRemovesTextShapesAndImagePixelsUnderIt() throws Exception {
		PdfDocument doc = new PdfDocument();
		Page page = doc.addBlankPage(300, 200);
		// The text baseline sits at y 40 on a page 300 wide and 200 high.
		page.drawText("Public SECRET here", new Font("SansSerif", Font.PLAIN, 20), Color.black, 10, 40, null);
		BufferedImage red = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D rg = red.createGraphics();
		rg.setColor(Color.red);
		rg.fillRect(0, 0, 100, 50);
		rg.dispose();
		Graphics2D g = page.createGraphics();
		g.setColor(Color.green);
		// The green fill covers x 10 to 110 and y 100 to 150; the red image drawn next covers x
		// 150 to 250 over the same rows.
		g.fillRect(10, 100, 100, 50);
		g.drawImage(red, 150, 100, null);
		g.dispose();
		// The bounds of the first match become the area of the first redaction.
		Rectangle2D word = ((TextPosition) page.searchText("SECRET", true, false).get(0)).getBounds();
		RedactAnnotation overWord = new RedactAnnotation(200, null, word);
		overWord.setInteriorColor(Color.black);
		overWord.setOverlayText("X");
		page.addAnnotation(overWord);
		// A band from x 50 to 200 and y 110 to 130 crosses both the green fill and the red image;
		// it has no interior colour.
		page.addAnnotation(new RedactAnnotation(200, null, new Rectangle2D.Double(50, 110, 150, 20)));
		// Applying one redaction by itself reports true.
		assertTrue(page.applyRedaction(overWord));
		// The other redaction is still pending, so this call reports true; the call after it finds
		// none left and reports false.
		assertTrue(page.applyRedactions());
		assertFalse(page.applyRedactions());

		Page back = reopen(doc).getPageAt(0);
		String text = back.extractText();
		assertTrue(text.contains("Public") && text.contains("here") && !text.contains("SECRET"), text);
		assertTrue(back.getAnnotationList().isEmpty());
		// Two pixels inside the word's left edge show overWord's black interior.
		assertEquals(0, rgb(back, (int) word.getMinX() + 2, (int) word.getCenterY()));
		// Inside the band over the green fill the shape is gone and nothing is painted, which
		// leaves white.
		assertEquals(0xffffff, rgb(back, 60, 120));
		// Below the band the green fill is untouched.
		assertEquals(0x00ff00, rgb(back, 20, 140));
		// Image pixels inside the band read back as black, while the red just below the band at
		// (170, 140) remains.
		assertEquals(0, rgb(back, 170, 120));
		assertEquals(0xff0000, rgb(back, 170, 140));
	}
}
