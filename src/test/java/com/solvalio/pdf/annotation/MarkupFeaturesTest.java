/*
 * Builds each kind of markup annotation in memory and checks the PDF dictionary it produces. A
 * file attachment embeds its bytes and keeps them through an XML write and read back. A redaction
 * derives its bounds and overlay appearance from its quads. A measured line rewrites its contents
 * from a Measure dictionary, and a polygon computes its area. RichTextUtil converts between plain
 * and rich text and rejects markup that is not well formed.
 */
package com.solvalio.pdf.annotation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.annotation.widgets.RichTextUtil;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.RealNumber;
import com.solvalio.xml.RenderState;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * File attachments, redaction areas, measured lines and rich text.
 */
public class MarkupFeaturesTest {
	/**
	 * Passed as the first argument to the RedactAnnotation, LineAnnotation and PolygonMeasure
	 * constructors below.
	 */
	private static final double H = 792;

	@Test
	public void fileAttachmentEmbedsItsDataAndCarriesItThroughXfdf() throws Exception {
		byte[] data = "attached bytes".getBytes("US-ASCII");
		FileAttachmentAnnotation a = new FileAttachmentAnnotation(data, "notes.txt", null, null, "see file", null);
		PdfDictionary fs = (PdfDictionary) a.getDictionary().getResolved("FS");
		assertEquals("notes.txt", ((PdfByteString) fs.getResolved("UF")).getText());
		PdfStream ef = (PdfStream) ((PdfDictionary) fs.getResolved("EF")).getResolved("F");
		assertArrayEquals(data, ef.getDecodedData());
		assertEquals(24, a.getBounds().getWidth(), 1e-9);

		RenderState annots = new RenderState("annots");
		// The annotation is written as a child of an "annots" element. Child 0 is then turned back
		// into a dictionary, so the embedded file must survive the XML form both ways.
		a.writeXml(annots, Integer.valueOf(0));
		PdfDictionary back = PdfAnnotation.toDictionary(annots.getChildAt(0));
		PdfDictionary fs2 = (PdfDictionary) back.getResolved("FS");
		assertArrayEquals(data, ((PdfStream) ((PdfDictionary) fs2.getResolved("EF")).getResolved("F")).getDecodedData());
		assertEquals("notes.txt", ((PdfByteString) fs2.getResolved("UF")).getText());
	}

	@Test
	public void redactionCoversItsQuadsAndFillsItsOverlay() throws Exception {
		Point2D[] quad = { new Point2D.Double(10, 20), new Point2D.Double(60, 20), new Point2D.Double(60, 30), new Point2D.Double(10, 30) };
		// The bounds are the union of the quad corners: x runs from 10 to 60 and y from 20 to 30,
		// which gives the rectangle (10, 20, 50, 10).
		RedactAnnotation r = new RedactAnnotation(H, null, Arrays.asList(new Point2D[][] { quad }));
		assertEquals(new Rectangle2D.Double(10, 20, 50, 10), r.getBounds());
		assertTrue(r.getQuadShapes().get(0).getBounds2D().contains(35, 25));
		r.buildAppearance();
		PdfDictionary ap = (PdfDictionary) r.getDictionary().getResolved("AP");
		// ISO-8859-1 maps each byte to one char, so the operators in the content stream can be
		// searched as text.
		String overlay = new String(((PdfStream) ap.getResolved("R")).getDecodedData(), "ISO-8859-1");
		// Without an interior color the overlay is filled white.
		assertTrue(overlay.contains("1 1 1 rg") && overlay.trim().endsWith("f"), overlay);
		assertTrue(r.getDictionary().getResolved("RO") instanceof PdfStream);
	}

	@Test
	public void dimensionLineShowsItsLengthInTheUnitsOfItsMeasure() throws Exception {
		// Only the first line of the contents ("Width") survives. Everything after the newline is
		// replaced by the measured value when the bounds are updated.
		LineAnnotation line = new LineAnnotation("Width\nold", 0, 0, 30, 40, "LineDimension", H, null);
		PdfDictionary format = new PdfDictionary();
		format.put("Type", new PdfName("NumberFormat"));
		format.put("U", new PdfByteString("cm"));
		format.put("C", new RealNumber(2));
		format.put("D", new PdfInteger(10));
		PdfArray d = new PdfArray();
		d.add(format);
		PdfDictionary measure = new PdfDictionary();
		measure.put("D", d);
		line.getDictionary().put("Measure", measure);
		// The measurement text is rebuilt here. The value 100 is printed without a ".0" even
		// though D asks for one decimal place.
		line.updateBounds();
		// Length 50, converted at 2 cm a unit, one decimal.
		assertEquals("Width\n100 cm", line.getContents());
	}

	@Test
	public void polygonAreaFollowsTheShoelaceRule() {
		PolygonMeasure p = new PolygonMeasure(H, "PolygonDimension", null);
		p.getPoints().add(0, 0);
		p.getPoints().add(4, 0);
		p.getPoints().add(4, 3);
		// Shoelace sum for (0,0), (4,0), (4,3): 0·0−4·0 = 0, plus 4·3−4·0 = 12, plus 4·0−0·3 = 0.
		// Half of 12 gives 6, positive because the points run counter-clockwise.
		assertEquals(6, p.computeSignedArea(false), 1e-9);
		assertTrue(p.isDimension());
	}

	@Test
	public void richTextRoundTripsAndRejectsMalformedMarkup() {
		// The input holds both an ampersand and a newline, so the round trip tests escaping and
		// paragraph breaks together.
		String rich = RichTextUtil.toRichText("first & second\nthird", "font-size:12pt");
		assertTrue(RichTextUtil.isRichText(rich));
		assertEquals("first & second\nthird", RichTextUtil.toPlainText(rich));
		// Normalizing must be idempotent: a second pass changes nothing.
		assertEquals(RichTextUtil.normalize(rich), RichTextUtil.normalize(RichTextUtil.normalize(rich)));
		// The <p> element is never closed, so parsing fails and returns null instead of giving a
		// partial result.
		assertNull(RichTextUtil.parseRichText("<body><p>unclosed</body>"));
	}
}
