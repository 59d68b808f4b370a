/*
 * Renders parsed content operators onto a 100 × 100 RGB image through RenderContext and checks
 * exact pixel colours. The render helper paints a white background, turns off antialiasing so edge
 * pixels are exact, and flips the y axis so content coordinates match PDF space. The at helper
 * reads pixels in that same y-up space. The cases cover fill, stroke, the CTM, clipping, even-odd
 * fill, dashes, constant alpha, form XObjects, drawing an appearance into a y-down rectangle, and
 * surplus restores.
 */
package com.solvalio.pdf.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.core.form.CatalogForm;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.FormXObject;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.RealNumber;
import com.solvalio.pdf.support.PdfLexer;

import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Operators drawn onto an image give the colours the content asks for at known pixels. The
 * image is 100 x 100 pixels, one pixel per unit, with y up as in PDF.
 */
public class RenderContextTest {
	/**
	 * Renders with no resources or font loader, which is enough for content that names no
	 * resources.
	 */
	public static BufferedImage render(List<ContentOperator> ops) {
		return render(ops, null, null);
	}

	static BufferedImage render(List<ContentOperator> ops, PdfResources res, FontLoader loader) {
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		RenderContext ctx = new RenderContext(img);
		ctx.setResources(res, loader);
		// With antialiasing off, a pixel is either fully inside a shape or untouched, so the tests
		// can compare colours exactly.
		ctx.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		ctx.graphics.setColor(Color.white);
		ctx.graphics.fillRect(0, 0, 100, 100);
		// Translating by the height and then scaling y by −1 maps PDF y = 0 to the bottom image
		// row, so content coordinates read as in PDF.
		ctx.graphics.translate(0, 100);
		ctx.graphics.scale(1, -1);
		ctx.render(ops);
		ctx.graphics.dispose();
		return img;
	}

	/**
	 * The parsed resources reach only the OperatorCollector; rendering then goes through the
	 * one-argument render, which passes null resources.
	 */
	static BufferedImage render(String content, PdfResources res) throws PDFException {
		OperatorCollector c = new OperatorCollector(res, null, null);
		c.parse(new PdfLexer(new ByteArrayInputStream(content.getBytes())));
		return render(c.getOperators());
	}

	/** The pixel at x, y in PDF coordinates (y up). */
	static int at(BufferedImage img, int x, int y) {
		// Image rows run top-down, so PDF y = 0 is row 99; for example, at(img, 20, 20) reads row
		// 79.
		return img.getRGB(x, 99 - y) & 0xffffff;
	}

	@Test
	public void fillStrokeAndTransform() throws PDFException {
		// The line runs from (0,50) to (40,50) but is drawn after a translation of 50 in x, so it
		// covers x = 50..90. That makes (70,50) blue and leaves (30,50) white. After Q, the 0.5
		// grey rectangle is drawn untranslated at x = 10..15, y = 80..85.
		BufferedImage img = render("1 0 0 rg 10 10 20 20 re f q 1 0 0 1 50 0 cm 0 0 1 RG 6 w 0 50 m 40 50 l S Q 0.5 g 10 80 5 5 re f", null);
		assertEquals(0xff0000, at(img, 20, 20));
		assertEquals(0x0000ff, at(img, 70, 50));
		assertEquals(0xffffff, at(img, 30, 50));
		// A grey of 0.5 gives 127.5 out of 255, so the blue byte may be 0x7f or 0x80; the delta of
		// 1 allows either.
		assertEquals(0x80, at(img, 12, 82) & 0xff, 1);
		assertEquals(0xffffff, at(img, 40, 40));
	}

	@Test
	public void clipAndEvenOdd() throws PDFException {
		// The green fill is clipped to 0..30, so (35,10) stays white. The even-odd fill leaves a
		// hole over the inner square 55..75, so (65,65) stays white. (80,5) lies inside the blue
		// triangle (40,0), (90,0), (90,30).
		BufferedImage img = render("q 0 0 30 30 re W n 0 1 0 rg 0 0 100 100 re f Q "
				+ "0 0 0 rg 40 40 50 50 re 55 55 20 20 re f* 0 0 1 rg 40 0 m 90 0 l 90 30 l h 60 10 m 70 10 l 70 20 l h f", null);
		assertEquals(0x00ff00, at(img, 10, 10));
		assertEquals(0xffffff, at(img, 35, 10));
		assertEquals(0x000000, at(img, 45, 45));
		assertEquals(0xffffff, at(img, 65, 65));
		assertEquals(0x0000ff, at(img, 80, 5));
	}

	@Test
	public void dashedLine() throws PDFException {
		// A dash pattern of [10 10] with phase 0 draws on 0..10, gaps on 10..20 and draws again on
		// 20..30, hence black, white, black at x = 5, 15 and 25.
		BufferedImage img = render("0 0 0 RG 4 w [10 10] 0 d 0 50 m 100 50 l S", null);
		assertEquals(0x000000, at(img, 5, 50));
		assertEquals(0xffffff, at(img, 15, 50));
		assertEquals(0x000000, at(img, 25, 50));
	}

	@Test
	public void constantAlphaFromExtGState() throws PDFException {
		PdfDictionary gs = new PdfDictionary();
		gs.put("ca", new RealNumber(0.5));
		PdfDictionary ext = new PdfDictionary();
		ext.put("GS1", gs);
		PdfDictionary resources = new PdfDictionary();
		resources.put("ExtGState", ext);
		PdfDictionary page = new PdfDictionary();
		page.put("Resources", resources);
		// Alpha 0.5 applies only between q and Q. Black over white then gives about 128, while the
		// second square, drawn after Q, is solid black.
		BufferedImage img = render("q /GS1 gs 0 0 0 rg 0 0 50 50 re f Q 0 0 0 rg 60 60 10 10 re f", new PdfResources(page));
		int grey = at(img, 25, 25) & 0xff;
		assertTrue(grey > 120 && grey < 135, Integer.toHexString(grey));
		assertEquals(0x000000, at(img, 65, 65));
	}

	@Test
	public void formXObjectWithMatrixAndBox() throws PDFException {
		PdfStream form = new PdfStream();
		// The BBox of 0..10 in form space, scaled by 2 and moved by 20 through the Matrix, clips
		// the form to 20..40 in page space. The 50 × 50 red fill therefore shows only there:
		// (38,38) is red, while (45,45) and (15,15) stay white.
		form.put("BBox", array(0, 0, 10, 10));
		form.put("Matrix", array(2, 0, 0, 2, 20, 20));
		form.setRawData("1 0 0 rg 0 0 50 50 re f".getBytes());
		OperatorList<ContentOperator> ops = new OperatorList<ContentOperator>();
		ops.add(new FormXObject(new CatalogForm(form, null, null), "Fm1", null));
		BufferedImage img = render(ops);
		assertEquals(0xff0000, at(img, 25, 25));
		assertEquals(0xff0000, at(img, 38, 38));
		assertEquals(0xffffff, at(img, 45, 45));
		assertEquals(0xffffff, at(img, 15, 15));
	}

	@Test
	public void appearanceFillsBoundsInYDownSpace() throws PDFException {
		PdfStream form = new PdfStream();
		form.put("BBox", array(0, 0, 10, 10));
		form.setRawData("1 0 0 rg 0 0 10 5 re f".getBytes());
		// No background is painted and the y axis is not flipped, so pixels outside the red stay
		// at the image's initial black, and the rectangle is in image (y-down) coordinates.
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		RenderContext ctx = new RenderContext(img);
		ctx.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		// The 10 × 10 BBox is stretched onto 40 × 20 pixels, a factor of 4 in x and 2 in y. The
		// fill's 0..5 in y lands in rows 40..50, and x 20..60 bounds the red.
		new CatalogForm(form, null, null).paint(ctx, new java.awt.geom.Rectangle2D.Double(20, 30, 40, 20));
		// the lower half of the box is red: image rows 40..50
		assertEquals(0xff0000, img.getRGB(30, 45) & 0xffffff);
		assertEquals(0x000000, img.getRGB(30, 35) & 0xffffff);
		assertEquals(0x000000, img.getRGB(10, 45) & 0xffffff);
	}

	@Test
	public void unbalancedRestoreStaysInside() throws PDFException {
		// Two restores with no saves are ignored, and the red fill afterwards still draws.
		BufferedImage img = render("Q Q 1 0 0 rg 0 0 10 10 re f", null);
		assertEquals(0xff0000, at(img, 5, 5));
	}

	/**
	 * Whole values are stored as PdfInteger and others as RealNumber; for example, 2 becomes
	 * PdfInteger(2) and 0.5 stays real.
	 */
	static PdfArray array(double... v) {
		PdfArray a = new PdfArray();
		for (double d : v)
			a.add(d == Math.rint(d) ? new PdfInteger((int) d) : new RealNumber(d));
		return a;
	}
}
