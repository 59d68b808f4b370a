/*
 * Builds annotations of many kinds with page height H, copies each through its PDF dictionary or
 * through XFDF text, and checks that class, subtype, bounds and kind-specific values survive.
 * readBack rebuilds from a resolved copy of the dictionary. throughXfdf rebuilds from an XML
 * element that was written, serialised and parsed again. appearanceOf builds the normal appearance
 * stream and returns its decoded content as text.
 */
package com.solvalio.pdf.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.xml.RenderState;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Annotations of each kind are written to their dictionary and XFDF element and read back, and
 * build an appearance stream.
 */
public class AnnotationRoundTripTest {
	/**
	 * The page height passed to every annotation and to each read-back.
	 */
	private static final double H = 792;

	private static PdfAnnotation readBack(PdfAnnotation a) throws Exception {
		// The tests expect fromDictionaryPublic to produce the same annotation class as the
		// original.
		return PdfAnnotation.fromDictionaryPublic((PdfDictionary) a.getDictionary().resolvedCopy(), null, null, H);
	}

	private static String appearanceOf(PdfAnnotation a) throws Exception {
		a.buildAppearance();
		PdfStream n = (PdfStream) ((PdfDictionary) a.getDictionary().getResolved("AP")).getResolved("N");
		// ISO-8859-1 maps each byte to one char, so operators and escapes appear unchanged in the
		// string.
		return new String(n.getDecodedData(), "ISO-8859-1");
	}

	/** Through XFDF text: the element of the annotation, parsed again, made into a dictionary. */
	private static PdfAnnotation throughXfdf(PdfAnnotation a) throws Exception {
		RenderState annots = new RenderState("annots");
		// The element goes under an "annots" root, which is written out and parsed again, so
		// getChildAt(0) is this annotation's element.
		a.writeXml(annots, Integer.valueOf(0));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		annots.write(out);
		RenderState read = new RenderState();
		read.parse(new ByteArrayInputStream(out.toByteArray()));
		// toDictionary turns the parsed element back into an annotation dictionary, and returns
		// null for element names it does not know.
		PdfDictionary dict = PdfAnnotation.toDictionary(read.getChildAt(0));
		return PdfAnnotation.fromDictionaryPublic(dict, null, null, H);
	}

	@Test
	public void squareKeepsItsPropertiesAndDrawsAFilledRectangle() throws Exception {
		SquareAnnotation s = new SquareAnnotation(H, null);
		s.setBounds(new Rectangle2D.Double(100, 100, 200, 50));
		s.setColor(Color.red);
		s.setInteriorColor(Color.blue);
		s.setBorderWidth(2);
		s.setContents("box");
		PdfAnnotation r = readBack(s);
		assertTrue(r instanceof SquareAnnotation);
		assertEquals(new Rectangle2D.Double(100, 100, 200, 50), r.getBounds());
		assertEquals(Color.red, r.getColor());
		assertEquals(Color.blue, r.getInteriorColor());
		assertEquals(2.0, r.getBorderWidth(), 1e-6);
		assertEquals("box", r.getContentsText());
		String ap = appearanceOf(s);
		// "1 0 0 RG" sets the red stroke, "0 0 1 rg" the blue fill, and a final B fills and
		// strokes the path.
		assertTrue(ap.contains("1 0 0 RG") && ap.contains("0 0 1 rg") && ap.trim().endsWith("B"), ap);
	}

	@Test
	public void eachKindIsReadBackAsItsOwnClass() throws Exception {
		LineAnnotation line = new LineAnnotation("a line", 10, 20, 110, 20, "LineArrow", H, null);
		line.setTailStyle(5);
		HighlightAnnotation hl = new HighlightAnnotation(H, null, null);
		hl.setMarkupType("Underline");
		// One quadrilateral of four corners covers 10..60 by 10..22.
		hl.setQuadPoints(Arrays.asList(new Point2D[][] { { new Point2D.Double(10, 10), new Point2D.Double(60, 10), new Point2D.Double(10, 22), new Point2D.Double(60, 22) } }));
		InkAnnotation ink = new InkAnnotation(H, null);
		PointList stroke = new PointList();
		stroke.add(10, 10);
		stroke.add(30, 40);
		ink.addStroke(stroke);
		PolyLineAnnotation poly = new PolyLineAnnotation(H, null, null);
		poly.getPoints().add(5, 5);
		poly.getPoints().add(50, 80);
		// refreshPath is called after the points are added, before the appearance and dictionary
		// are built.
		poly.refreshPath();
		PdfAnnotation[] all = { new TextAnnotation(H, null), new FreeTextAnnotation(H, null), new CircleAnnotation(H, null), line, hl, ink, poly,
				new StampAnnotation(H, null), new SoundAnnotation(H, null), new CaretAnnotation(H, "", 10, null), new LinkAnnotation(H, null),
				new RedactAnnotation(H, null), new PolygonMeasure(H, null, null), new PolygonCloud(H, null) };
		for (PdfAnnotation a : all) {
			// Kinds created without a size get common bounds, so the appearance and bounds
			// comparisons have an area to work with.
			if (a.getBounds().isEmpty())
				a.setBounds(new Rectangle2D.Double(50, 60, 40, 30));
			// Each appearance builds; a caret read without one would be resized to its style.
			assertTrue(appearanceOf(a).length() > 0, a.getSubtypeName());
			PdfAnnotation r = readBack(a);
			assertEquals(a.getClass(), r.getClass(), a.getSubtypeName());
			assertEquals(a.getSubtypeName(), r.getSubtypeName());
			assertEquals(a.getBounds(), r.getBounds(), a.getSubtypeName());
		}
		LineAnnotation l2 = (LineAnnotation) readBack(line);
		assertEquals(110, l2.getEndX(), 1e-6);
		assertEquals(5, l2.getTailStyle());
		// LineArrow made an arrow line, and tail style 5 must come back as well.
		assertTrue(l2.isArrow());
		// The subtype follows the markup type, so the highlight is read back as Underline.
		assertEquals("Underline", readBack(hl).getSubtypeName());
		assertEquals(2, ((InkAnnotation) readBack(ink)).getStrokes().get(0).size());
	}

	@Test
	public void appearancesAreNotEmpty() throws Exception {
		TextAnnotation note = new TextAnnotation(H, null);
		note.setBounds(new Rectangle2D.Double(10, 10, 20, 20));
		FreeTextAnnotation ft = new FreeTextAnnotation(H, null);
		ft.setBounds(new Rectangle2D.Double(10, 10, 200, 40));
		ft.setContents("Hello (world)");
		StampAnnotation stamp = new StampAnnotation(H, null);
		stamp.setBounds(new Rectangle2D.Double(10, 10, 120, 40));
		for (PdfAnnotation a : new PdfAnnotation[] { note, ft, stamp })
			assertTrue(appearanceOf(a).length() > 20, a.getSubtypeName());
		// Parentheses inside a PDF string literal are escaped with backslashes, which the Java
		// source doubles.
		assertTrue(appearanceOf(ft).contains("(Hello \\(world\\)) Tj"));
		// A stamp with no text set draws DRAFT.
		assertTrue(appearanceOf(stamp).contains("(DRAFT) Tj"));
	}

	@Test
	public void xfdfRoundTripKeepsTheAnnotations() throws Exception {
		SquareAnnotation s = new SquareAnnotation(H, null);
		s.setBounds(new Rectangle2D.Double(100, 100, 200, 50));
		s.setColor(Color.green);
		s.setInteriorColor(Color.yellow);
		// The ampersand must be escaped in the XML and read back as a single character.
		s.setContents("note & more");
		s.setTitle("tester");
		s.setLocked(true);
		PdfAnnotation r = throughXfdf(s);
		assertTrue(r instanceof SquareAnnotation);
		assertEquals(s.getBounds(), r.getBounds());
		assertEquals(Color.green, r.getColor());
		assertEquals(Color.yellow, r.getInteriorColor());
		assertEquals("note & more", r.getContentsText());
		assertEquals("tester", r.getTitle());
		// The name is written to XFDF too, so the original and the copy match.
		assertEquals(s.getName(), r.getName());
		// After setLocked(true) the flags must come back as exactly 4 | 0x20.
		assertEquals(4 | 0x20, r.getFlags());

		LineAnnotation line = new LineAnnotation(null, 10, 20, 110, 70, "LineDimension", H, null);
		LineAnnotation l2 = (LineAnnotation) throughXfdf(line);
		assertTrue(l2.isDimension());
		// The end point keeps its y of 70, and the LineDimension kind makes it a dimension line.
		assertEquals(70, l2.getEndY(), 1e-6);

		InkAnnotation ink = new InkAnnotation(H, null);
		PointList stroke = new PointList();
		stroke.add(10, 10);
		stroke.add(30, 40);
		stroke.add(50, 20);
		ink.addStroke(stroke);
		PdfArray list = (PdfArray) throughXfdf(ink).getDictionary().getResolved("InkList");
		// Three points are stored as six numbers, x and y in turn, in the first InkList entry.
		assertEquals(6, ((PdfArray) list.getResolved(0)).size());
	}

	@Test
	public void unknownXfdfElementGivesNoDictionary() throws Exception {
		// "movie" is not a known element and gives null, while "stamp" gives a dictionary.
		assertNull(PdfAnnotation.toDictionary(new RenderState("movie")));
		assertNotNull(PdfAnnotation.toDictionary(new RenderState("stamp")));
	}
}
