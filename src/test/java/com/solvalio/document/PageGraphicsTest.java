/*
 * Drives blank pages through their Graphics2D and Page drawing calls and checks the result. Some
 * tests read it as text in the decoded content stream and resources, others as pixels of a
 * rendered document. Graphics2D input is in top-down user space, so the expected content shows y
 * flipped against the page height, while PostScript input keeps its own coordinates. Two static
 * helpers read the joined content and one resource category. Only
 * movedTextLeavesTheNextLineInPlace parses a hand-made file instead of drawing.
 */
package com.solvalio.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.core.undo.Undoable;
import com.solvalio.graphics.edit.GraphicsObject;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.SquareAnnotation;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.text.PageTextTest;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drawing on a page through its Graphics2D and the Page drawing calls, checked in the content
 * stream the page gets.
 */
public class PageGraphicsTest {
	/**
	 * A fresh temporary directory per test, for files the tests write or look for.
	 */
	@TempDir
	File dir;

	/** The page content, all streams joined. */
	static String content(Page page) throws PDFException {
		StringBuilder sb = new StringBuilder();
		PdfObject contents = page.getPageDict().getResolved("Contents");
		PdfArray array = contents instanceof PdfArray ? (PdfArray) contents : null;
		// Contents may be one stream or an array of streams; with no array the loop runs once, on
		// the single stream.
		for (int i = 0; array == null ? i < 1 : i < array.size(); i++) {
			PdfStream s = (PdfStream) (array == null ? contents : array.getResolved(i));
			// ISO-8859-1 maps each byte to one char, so every byte survives and operators can be
			// matched as text.
			sb.append(new String(s.getDecodedData(), StandardCharsets.ISO_8859_1)).append('\n');
		}
		return sb.toString();
	}

	static PdfDictionary resources(Page page, String category) throws PDFException {
		// Resolves the page's Resources and then one category dictionary, such as Font or XObject.
		return (PdfDictionary) ((PdfDictionary) page.getPageDict().getResolved("Resources")).getResolved(category);
	}

	@Test
	public void fillRectIsAFilledPathInUserSpace() throws Exception {
		Page page = new PdfDocument().addBlankPage(612, 792);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.red);
		g.fillRect(10, 20, 100, 50);
		String c = content(page);
		// With page height 792, y 20 becomes 772 and y 20 + 50 becomes 722; the path starts at the
		// top left and is closed with h before f.
		assertTrue(c.contains("1 0 0 rg\n10 772 m\n110 772 l\n110 722 l\n10 722 l\n10 772 l\nh\nf\n"), c);
	}

	@Test
	public void strokeCarriesWidthCapAndDash() throws Exception {
		Page page = new PdfDocument().addBlankPage(612, 792);
		Graphics2D g = page.createGraphics();
		g.scale(2, 2);
		g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL, 10, new float[] { 3, 1 }, 0));
		g.draw(new Line2D.Double(0, 0, 10, 0));
		String c = content(page);
		// Scale 2 doubles the width 1.5 to 3 and the dash 3 1 to 6 2; the round cap is J 1 and the
		// bevel join is j 2.
		assertTrue(c.contains("3 w\n1 J\n2 j\n10.0 M\n[6.0 2.0] 0.0 d\n"), c);
		// The line from 0 to 10 at y 0 lands from 0 to 20 on the top edge, at y 792.
		assertTrue(c.contains("0 792 m\n20 792 l\nS\n"), c);
	}

	@Test
	public void translucentColourGoesThroughAGraphicsState() throws Exception {
		Page page = new PdfDocument().addBlankPage(612, 792);
		Graphics2D g = page.createGraphics();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		g.fillRect(0, 0, 10, 10);
		String c = content(page);
		PdfDictionary gs = resources(page, "ExtGState");
		// The single ExtGState added is read under its generated name, which the content must
		// select with gs.
		String name = gs.keys().nextElement();
		assertTrue(c.contains("/" + name + " gs\n"), c);
		// ca and CA differ only by case: read the exact entry
		assertEquals(0.5, ((PdfDictionary) gs.getResolved(name)).getDirect("ca").doubleValue(), 0.01);
	}

	@Test
	public void gradientBecomesAShadingPattern() throws Exception {
		Page page = new PdfDocument().addBlankPage(612, 792);
		Graphics2D g = page.createGraphics();
		g.setPaint(new GradientPaint(0, 0, Color.red, 100, 0, Color.blue));
		g.fillRect(0, 0, 100, 100);
		// The gradient is registered as a pattern resource and selected as both fill colour space
		// and colour.
		String name = resources(page, "Pattern").keys().nextElement();
		assertTrue(content(page).contains("/Pattern cs /" + name + " scn\n"));
	}

	@Test
	public void textIsWrittenAsPdfText() throws Exception {
		Page page = new PdfDocument().addBlankPage(612, 792);
		Graphics2D g = page.createGraphics();
		g.setFont(new Font("Serif", Font.PLAIN, 20));
		g.drawString("Hello", 72, 100);
		String c = content(page);
		assertTrue(c.contains("BT\n/"), c);
		// y 100 on a 792 page gives 692 in Tm, and the font is set inside BT before it.
		assertTrue(c.contains(" 20 Tf\n1 0 0 1 72 692 Tm\n(Hello) Tj\nET\n"), c);
		PdfDictionary font = (PdfDictionary) resources(page, "Font").elements().nextElement().resolve();
		// The logical Serif font is written with a Times base font.
		assertTrue(font.getResolved("BaseFont").asString().startsWith("Times"));
	}

	@Test
	public void imageBecomesAnXObjectInTheUnitSquare() throws Exception {
		Page page = new PdfDocument().addBlankPage(612, 792);
		Graphics2D g = page.createGraphics();
		BufferedImage img = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
		assertTrue(g.drawImage(img, 50, 60, null));
		PdfDictionary xobjects = resources(page, "XObject");
		String name = xobjects.keys().nextElement();
		PdfStream x = (PdfStream) xobjects.getResolved(name);
		assertEquals("Image", x.getResolved("Subtype").asString());
		assertEquals(4, x.getResolved("Width").intValue());
		// The image matrix scales the unit square to 4 by 2 and puts its bottom at 792 - 60 - 2 =
		// 730.
		assertTrue(content(page).contains("q\n4 0 0 2 50 730 cm\n/" + name + " Do\nQ\n"), content(page));
	}

	@Test
	public void clipIsSetInsideASaveThatIsClosedAgain() throws Exception {
		Page page = new PdfDocument().addBlankPage(612, 792);
		Graphics2D g = page.createGraphics();
		g.clipRect(0, 0, 50, 50);
		g.fillRect(0, 0, 100, 100);
		g.setClip(null);
		g.fillRect(0, 0, 10, 10);
		String c = content(page);
		// The clip from 0 to 50 in y flips to 792 and 742 and is set with W n inside q;
		// setClip(null) then shows as Q followed by a new q.
		assertTrue(c.contains("q\n0 792 m\n0 742 l\n50 742 l\n50 792 l\nh\nW n\n"), c);
		assertTrue(c.contains("f\nQ\nq\n"), c);
	}

	@Test
	public void postScriptIsDrawnWithTheDemoWatermark() throws Exception {
		Page page = new PdfDocument().addBlankPage(612, 792);
		page.drawPSContent("1 0 0 setrgbcolor 10 10 moveto 100 0 rlineto 0 50 rlineto closepath fill", false);
		String c = content(page);
		// demo mode: the watermark comes first
		assertTrue(c.contains("(Acme Labs) Tj"), c);
		// PostScript coordinates reach the content unflipped: 10 10 moveto followed by rlineto 100
		// 0 and 0 50 gives 110 10 and 110 60.
		assertTrue(c.contains("1 0 0 rg\n10 10 m\n110 10 l\n110 60 l\nh\nf\n"), c);
		// An unknown PostScript operator makes drawPSContent throw PDFException.
		assertThrows(PDFException.class, new org.junit.jupiter.api.function.Executable() {
			public void execute() throws Throwable {
				new PdfDocument().addBlankPage(612, 792).drawPSContent("10 10 nosuchop", false);
			}
		});
	}

	/** Content copied with renamed resources keeps the slash of each renamed name. */
	@Test
	public void renamedResourcesKeepTheirSlash() throws Exception {
		PdfStream content = new PdfStream();
		// Raw content that names one font and one shading; each rename table is keyed by resource
		// category.
		content.setRawData("BT /F1 12 Tf (a) Tj ET /Sh1 sh".getBytes(StandardCharsets.ISO_8859_1));
		Hashtable<String, String> fonts = new Hashtable<String, String>();
		fonts.put("F1", "F1_1");
		Hashtable<String, String> shadings = new Hashtable<String, String>();
		shadings.put("Sh1", "Sh1_1");
		Hashtable<String, Hashtable<String, String>> renames = new Hashtable<String, Hashtable<String, String>>();
		renames.put("Font", fonts);
		renames.put("Shading", shadings);
		// The renamed names keep their slash, and the rest of the content is copied unchanged.
		assertEquals("BT /F1_1 12 Tf (a) Tj ET /Sh1_1 sh", new String(PdfResources.rewriteContent(renames, content), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void stampedPageIsAFormXObject() throws Exception {
		PdfDocument doc = new PdfDocument();
		Page source = doc.addBlankPage(612, 792);
		source.createGraphics().fillRect(0, 0, 10, 10);
		Page target = doc.addBlankPage(612, 792);
		// drawPage at scale 0.5 wraps the source content in a form XObject with a Matrix and draws
		// it with Do.
		target.drawPage(source, 0, 0, 0.5, 0.5, null);
		PdfDictionary xobjects = resources(target, "XObject");
		String name = xobjects.keys().nextElement();
		PdfStream form = (PdfStream) xobjects.getResolved(name);
		assertEquals("Form", form.getResolved("Subtype").asString());
		assertNotNull(form.getResolved("Matrix"));
		assertTrue(new String(form.getDecodedData(), StandardCharsets.ISO_8859_1).contains("\nf\n"));
		assertTrue(content(target).contains("/" + name + " Do"));
		// the source's 10 x 10 square, at half size in the top left corner
		BufferedImage img = ImagesToPdfTest.render(doc);
		// Pixel (2, 2) lies inside the 5 by 5 half-size square and reads black; (7, 7) lies
		// outside it and reads white.
		assertEquals(0, ImagesToPdfTest.rgb(img, 2, 2));
		assertEquals(0xffffff, ImagesToPdfTest.rgb(img, 7, 7));
	}

	@Test
	public void drawingLandsWhereItWasPut() throws Exception {
		PdfDocument doc = new PdfDocument();
		Page page = doc.addBlankPage(200, 100);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.red);
		// Rendered pixels use the same top-down coordinates, so the red rectangle spanning 10 to
		// 40 by 10 to 30 covers (20, 15).
		g.fillRect(10, 10, 30, 20);
		// This rectangle is only stroked: its left edge at x 60 is blue, and its inside at (75,
		// 20) stays white.
		page.strokeShape(new Rectangle2D.Double(60, 10, 30, 20), Color.blue, 0, 0, null);
		// The clip to x 100 to 150 keeps the green band at (120, 80) and removes it at (50, 80).
		page.setClip(new Area(new Rectangle2D.Double(100, 0, 50, 100)));
		page.fillShape(new Rectangle2D.Double(0, 50, 200, 50), Color.green, 0, 0, null);
		BufferedImage img = ImagesToPdfTest.render(doc);
		assertEquals(0xff0000, ImagesToPdfTest.rgb(img, 20, 15));
		assertEquals(0x0000ff, ImagesToPdfTest.rgb(img, 60, 20));
		assertEquals(0xffffff, ImagesToPdfTest.rgb(img, 75, 20));
		assertEquals(0x00ff00, ImagesToPdfTest.rgb(img, 120, 80));
		assertEquals(0xffffff, ImagesToPdfTest.rgb(img, 50, 80));
	}

	@Test
	public void imagesAreOpaqueAfterATranslucentFill() throws Exception {
		PdfDocument doc = new PdfDocument();
		Page page = doc.addBlankPage(100, 100);
		// The translucent blue fill comes first, so the checks below show its alpha does not carry
		// over to the images drawn after it.
		page.fillShape(new Rectangle2D.Double(0, 0, 10, 10), new Color(0, 0, 255, 100), 0, 0, null);
		File f = new File(dir, "a.png");
		FileOutputStream out = new FileOutputStream(f);
		out.write(ImagesToPdfTest.encode(ImagesToPdfTest.redOverBlue(20, 20), "png"));
		out.close();
		// The file image is drawn at (0, 50); its red upper part covers (10, 55) and its blue
		// lower part covers (10, 65).
		page.drawImage(f, 0, 50, null);
		// This image is scaled to 40 by 40 at (50, 50), so (70, 85) falls in its lower, blue half.
		page.drawImage(ImagesToPdfTest.redOverBlue(20, 20), 50, 50, 40, 40, null, null, null);
		BufferedImage img = ImagesToPdfTest.render(doc);
		assertEquals(0xff0000, ImagesToPdfTest.rgb(img, 10, 55));
		assertEquals(0x0000ff, ImagesToPdfTest.rgb(img, 10, 65));
		assertEquals(0x0000ff, ImagesToPdfTest.rgb(img, 70, 85));
	}

	@Test
	public void symbolFontIsTheStandardSymbolFont() throws Exception {
		Page page = new PdfDocument().addBlankPage(612, 792);
		// A Symbol font maps to the standard Symbol base font.
		page.drawText("abg", new Font("Symbol", Font.PLAIN, 12), Color.black, 10, 20, null);
		PdfDictionary font = (PdfDictionary) resources(page, "Font").elements().nextElement().resolve();
		assertEquals("Symbol", font.getResolved("BaseFont").asString());
	}

	@Test
	public void styledTextKeepsTheColoursOfItsRuns() throws Exception {
		Page page = new PdfDocument().addBlankPage(612, 792);
		AttributedString as = new AttributedString("blue red");
		as.addAttribute(TextAttribute.FONT, new Font("Serif", Font.PLAIN, 12));
		as.addAttribute(TextAttribute.FOREGROUND, Color.blue, 0, 4);
		as.addAttribute(TextAttribute.FOREGROUND, Color.red, 5, 8);
		page.createGraphics().drawString(as.getIterator(), 10, 20);
		String c = content(page);
		// Each attributed run writes its own fill colour: 0 0 1 rg for blue and 1 0 0 rg for red.
		assertTrue(c.contains("0 0 1 rg") && c.contains("1 0 0 rg"), c);
	}

	@Test
	public void embeddedFontIsWrittenWithItsProgram() throws Exception {
		PdfDocument doc = new PdfDocument();
		InputStream in = PageGraphicsTest.class.getResourceAsStream("/fonts/qh.pfb");
		// Embeds a Type 1 program read from the test resources; the stream is closed only after
		// embedFont has read it.
		Font font = doc.embedFont(in, Font.TYPE1_FONT);
		in.close();
		Page page = doc.addBlankPage(612, 792);
		page.drawText("Embedded", font.deriveFont(12f), Color.black, 10, 20, null);
		PdfDictionary dict = (PdfDictionary) resources(page, "Font").elements().nextElement().resolve();
		// The embedded program appears as FontFile in the font's descriptor.
		assertNotNull(((PdfDictionary) dict.getResolved("FontDescriptor")).getResolved("FontFile"));
		assertTrue(content(page).contains("(Embedded) Tj"));
		assertThrows(java.io.FileNotFoundException.class, new org.junit.jupiter.api.function.Executable() {
			public void execute() throws Throwable {
				// A missing font file surfaces as FileNotFoundException.
				new PdfDocument().embedFontFile(new File(dir, "none.ttf").getPath(), Font.TRUETYPE_FONT);
			}
		});
	}

	@Test
	public void importedFormGoesUnderTheContent() throws Exception {
		PdfDocument doc = new PdfDocument();
		Page source = doc.addBlankPage(100, 100);
		source.createGraphics().fillRect(0, 0, 100, 100);
		Page target = doc.addBlankPage(100, 100);
		Graphics2D g = target.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 20, 20);
		// The form made from the all-black source goes under the red square drawn earlier: (10,
		// 10) stays red and (50, 50) is black.
		target.importPageForm(source, 0, 0, 1, 1, null);
		BufferedImage img = ImagesToPdfTest.render(doc);
		assertEquals(0xff0000, ImagesToPdfTest.rgb(img, 10, 10));
		assertEquals(0, ImagesToPdfTest.rgb(img, 50, 50));
	}

	@Test
	public void annotationsAreImportedAndCopied() throws Exception {
		Page source = new PdfDocument().addBlankPage(612, 792);
		SquareAnnotation square = new SquareAnnotation(792, null);
		square.setBounds(new Rectangle2D.Double(10, 10, 50, 50));
		source.addAnnotation(square);
		PdfDocument doc = new PdfDocument();
		Page target = doc.addBlankPage(612, 792);
		// importPage brings the source's square along and copyAnnotation adds a second one, while
		// the source keeps its single annotation.
		target.importPage(source);
		target.copyAnnotation(square);
		assertEquals(1, source.getAnnotationList().size());
		// Reopening the saved document checks that both annotations were written, with the copy
		// last.
		PdfDocument read = ImagesToPdfTest.reopen(doc);
		assertEquals(2, read.getPageAt(0).getAnnotationList().size());
		assertTrue(read.getPageAt(0).getAnnotationList().get(1) instanceof SquareAnnotation);
	}

	@Test
	public void movedTextLeavesTheNextLineInPlace() throws Exception {
		// A hand-built file with Helvetica text AB at 10 50 and CD one Td of 0 -20 below it.
		PdfDocument doc = new PdfDocument(new ByteArrayInputStream(PageTextTest.pdf(new ArrayList<Object>(Arrays.asList(
				"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
				"BT /F1 10 Tf 10 50 Td (AB) Tj 0 -20 Td (CD) Tj ET".getBytes(StandardCharsets.ISO_8859_1),
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")))), null);
		Page page = doc.getPageAt(0);
		// Moving the first text by 5 puts Tm and TJ around it, so the Td that follows still starts
		// from the old line.
		page.getRenderList().get(0).moveBy(5, 0, new Vector<Undoable>());
		page.invalidate();
		List<GraphicsObject> moved = page.getRenderList();
		assertEquals(15, moved.get(0).getBounds().getX(), 0.01);
		// The last object, CD, stays at x 10 while AB has moved to 15.
		assertEquals(10, moved.get(moved.size() - 1).getBounds().getX(), 0.01);
	}
}
