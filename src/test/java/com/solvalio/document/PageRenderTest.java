/*
 * Renders a two-page PDF built in memory through the public Page and PdfDocument calls, then
 * checks pixels, image sizes and frame counts. document() assembles the objects, stream() wraps
 * stream data with its /Length, and rgb() and frames() read the results back. Each test builds a
 * fresh document, so no state passes between tests. Pixel rows count down from the top while PDF
 * coordinates count up from the bottom, so at 72 dpi a point (x, y) on a 100-point-high page lands
 * at pixel (x, 100 - y).
 */
package com.solvalio.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.IWatermark;
import com.solvalio.pdf.TIFFOptions;
import com.solvalio.pdf.text.PageTextTest;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;

/**
 * Pages rendered through the public calls. Page 1 is 200 x 100 points, red on the left and blue
 * on the right, with a damaged tail that is not drawn; page 2 (100 x 100) holds content that once drew wrongly.
 */
public class PageRenderTest {
	static PdfDocument document() throws Exception {
		// Page 2's content, in drawing order: a square in the off layer, the group at half alpha,
		// a 0.1-point line at y 50.5, a 0.2-point-high rule, a stencil mask filled with the tiling
		// pattern, the 2 x 1 image scaled to 40 x 10 at y 80, and the radial shading clipped to x
		// 60 to 100, y 0 to 40.
		String page2 = "/OC /off BDC 0 g 0 0 10 10 re f EMC q /GA gs /TG Do Q 0 g 0.1 w 0 50.5 m 100 50.5 l S 20 5.2 40 0.2 re f "
				+ "q /Pattern cs /P scn 10 0 0 10 45 0 cm /M Do Q q 40 0 0 10 0 80 cm /Im Do Q q 60 0 40 40 re W n /Sh sh Q";
		List<Object> o = new ArrayList<Object>();
		// References follow list order from 1: catalog 1, pages tree 2, pages 3 and 4, page 1's
		// content 5, the OCG 6, and so on. The default configuration lists the OCG under /OFF.
		o.add("<< /Type /Catalog /Pages 2 0 R /OCProperties << /OCGs [6 0 R] /D << /OFF [6 0 R] >> >> >>");
		o.add("<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>");
		o.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents 5 0 R >>");
		// /GA sets fill alpha 0.5 for the group. The shading runs from a circle of radius 5 to one
		// of radius 20, both centred at (80, 20). C0 and C1 are both 0, so every painted point is
		// black, and the shading is extended only past the end circle.
		o.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Contents 7 0 R /Annots [10 0 R] /Resources << /Properties << /off 6 0 R >> "
				+ "/ExtGState << /GA << /ca 0.5 >> >> /XObject << /TG 8 0 R /Im 9 0 R /M 12 0 R >> /Pattern << /P 13 0 R >> /Shading << /Sh << /ShadingType 3 "
				+ "/ColorSpace /DeviceGray /Coords [80 20 5 80 20 20] /Function << /FunctionType 2 /Domain [0 1] /C0 [0] /C1 [0] "
				+ "/N 1 >> /Extend [false true] >> >> >> >>");
		// the content is damaged at the stray parenthesis: what follows is not drawn
		o.add("1 0 0 rg 0 0 100 100 re f 0 0 1 rg 100 0 100 100 re f ) 0 g 0 0 200 100 re f".getBytes());
		o.add("<< /Type /OCG /Name (Off) >>");
		o.add(page2.getBytes());
		// The group paints red over x 10 to 40 and blue over x 20 to 50, both at y 20 to 40, so
		// the two overlap at x 20 to 40.
		o.add(stream("/Subtype /Form /BBox [0 0 100 100] /Group << /S /Transparency >>", "1 0 0 rg 10 20 30 20 re f 0 0 1 rg 20 20 30 20 re f"));
		o.add(stream("/Subtype /Image /Width 2 /Height 1 /ColorSpace /DeviceRGB /BitsPerComponent 8", "\u00ff\0\0\0\0\u00ff"));
		// The annotation's rectangle is 20 x 20 at the top right, and its 10 x 10 appearance form
		// (object 11) is scaled to fill it.
		o.add("<< /Type /Annot /Subtype /Square /Rect [80 80 100 100] /AP << /N 11 0 R >> >>");
		o.add(stream("/Subtype /Form /BBox [0 0 10 10]", "0 1 0 rg 0 0 10 10 re f"));
		// A 1 x 1 stencil mask, painted through the pattern that page 2's content selects just
		// before /M Do.
		o.add(stream("/Subtype /Image /Width 1 /Height 1 /ImageMask true", "\0"));
		o.add(stream("/PatternType 1 /PaintType 1 /TilingType 1 /BBox [0 0 5 5] /XStep 5 /YStep 5 /Resources << >>",
				"0 1 0 rg 0 0 5 5 re f"));
		// The objects go through PageTextTest.pdf to become PDF bytes, and the second argument is
		// passed as null.
		return new PdfDocument(new ByteArrayInputStream(PageTextTest.pdf(o)), null);
	}

	static String stream(String dict, String data) {
		// /Length is data.length(), a count of chars, so it matches the stream's bytes only if
		// each char ends up as one byte.
		return "<< /Type /XObject " + dict + " /Length " + data.length() + " >> stream\n" + data + "\nendstream";
	}

	static int rgb(BufferedImage img, int x, int y) {
		// Drops the alpha byte so that results compare as 0xRRGGBB.
		return img.getRGB(x, y) & 0xffffff;
	}

	/** The frames of an image file, the first read back; its size is checked. */
	static int frames(byte[] data, int width, int height) throws Exception {
		ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
		// Takes the first reader ImageIO finds for the data; next() throws NoSuchElementException
		// when no reader knows the format.
		ImageReader reader = ImageIO.getImageReaders(in).next();
		reader.setInput(in);
		BufferedImage img = reader.read(0);
		assertEquals(width, img.getWidth());
		assertEquals(height, img.getHeight());
		// getNumImages(true) lets the reader scan the whole stream, so a multipage TIFF reports
		// its page count.
		return reader.getNumImages(true);
	}

	@Test
	public void imageAtTheDpiAsked() throws Exception {
		Page page = document().getPageAt(0);
		// With no dpi given, the 200-point page is 200 pixels wide. The black fill after the
		// damage never appears, so (50, 50) stays red and (150, 50) stays blue.
		BufferedImage img = page.getImage();
		assertEquals(200, img.getWidth());
		assertEquals(0xff0000, rgb(img, 50, 50));
		assertEquals(0x0000ff, rgb(img, 150, 50));
		// At 144 dpi each point becomes two pixels, so 200 x 100 points give 400 x 200 pixels, and
		// pixel (300, 100) is point (150, 50) in the blue half.
		img = page.getImage(144);
		assertEquals(200, img.getHeight());
		assertEquals(0x0000ff, rgb(img, 300, 100));
	}

	@Test
	public void imageInAColourSpace() throws Exception {
		// Red and blue must map to different gray levels, with red lighter and blue still above
		// zero, so that neither collapses to black.
		BufferedImage img = document().getPageAt(0).getImage(72, ColorSpace.getInstance(ColorSpace.CS_GRAY), true);
		assertEquals(ColorSpace.TYPE_GRAY, img.getColorModel().getColorSpace().getType());
		int red = img.getRaster().getSample(50, 50, 0);
		int blue = img.getRaster().getSample(150, 50, 0);
		assertTrue(red > blue && blue > 0, red + " " + blue);
	}

	@Test
	public void regionsAndPaintOntoGraphics() throws Exception {
		Page page = document().getPageAt(0);
		// The region from x 90 to 110 at 144 dpi is 40 pixels wide. Pixel 5 is point 92.5 (red)
		// and pixel 35 is point 107.5 (blue).
		BufferedImage region = page.renderRegion(new Rectangle2D.Double(90, 0, 20, 100), 144);
		assertEquals(40, region.getWidth());
		assertEquals(0xff0000, rgb(region, 5, 100));
		assertEquals(0x0000ff, rgb(region, 35, 100));
		// At 36 dpi the whole page is 100 pixels wide, and pixel 75 is point 150, in the blue
		// half.
		BufferedImage whole = page.renderPageRegion(36, BufferedImage.TYPE_INT_RGB, false);
		assertEquals(100, whole.getWidth());
		assertEquals(0x0000ff, rgb(whole, 75, 25));
		BufferedImage painted = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = painted.createGraphics();
		page.paintPage(g);
		g.dispose();
		assertEquals(0xff0000, rgb(painted, 50, 50));
		// Row 150 lies below the 100-point page drawn at the top left, so it keeps the image's
		// initial black.
		assertEquals(0, rgb(painted, 50, 150));
	}

	@Test
	public void savedImagesReadBackAtTheirDpi() throws Exception {
		Page page = document().getPageAt(0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// At 36 dpi the 200 x 100 page gives a 100 x 50 image, and a PNG holds a single frame.
		page.savePNG(out, 36);
		assertEquals(1, frames(out.toByteArray(), 100, 50));
		out.reset();
		page.saveJPEG(out, 144, 0.9f);
		frames(out.toByteArray(), 400, 200);
		out.reset();
		page.saveRgbJPEG(out, 72, 0.9f);
		// Only the top four bits of red are checked at (150, 50), in the blue half, so JPEG noise
		// in the low bits still passes.
		assertEquals(0, ImageIO.read(new ByteArrayInputStream(out.toByteArray())).getRGB(150, 50) >> 16 & 0xf0);
		out.reset();
		page.saveGIF(out, 72);
		assertEquals(0xff0000, rgb(ImageIO.read(new ByteArrayInputStream(out.toByteArray())), 50, 50));
		out.reset();
		page.saveTIFF(out, 72, "LZW");
		frames(out.toByteArray(), 200, 100);
		out.reset();
		// TIFFOptions carries the dpi and the compression name; at 36 dpi the frame is 100 x 50.
		page.saveTIFF(out, new TIFFOptions(36, "CCITT T.6"));
		frames(out.toByteArray(), 100, 50);
	}

	@Test
	public void documentTiffHasAFramePerPage() throws Exception {
		PdfDocument doc = document();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.writeTiff(out, 36, "Deflate");
		// The file has one frame per page. frames checks only the first frame, page 1, which is
		// 100 x 50 at 36 dpi.
		assertEquals(2, frames(out.toByteArray(), 100, 50));
		out.reset();
		doc.writeTiff(out, new TIFFOptions(72, "LZW"));
		assertEquals(2, frames(out.toByteArray(), 200, 100));
	}

	@Test
	public void printDrawsThePageAndEndsAfterTheLast() throws Exception {
		PdfDocument doc = document();
		BufferedImage paper = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = paper.createGraphics();
		assertEquals(Printable.PAGE_EXISTS, doc.print(g, new PageFormat(), 0));
		// Page indices run 0 and 1, so index 2 reports NO_SUCH_PAGE.
		assertEquals(Printable.NO_SUCH_PAGE, doc.print(g, new PageFormat(), 2));
		g.dispose();
		int red = 0;
		for (int y = 0; y < 792; y++)
			for (int x = 0; x < 612; x++)
				if (rgb(paper, x, y) == 0xff0000)
					red++;
		// Page 1's red half is 100 x 100 points, about 10,000 pixels on the 612 x 792 paper image.
		// The range allows for offset and edge pixels.
		assertTrue(red > 9000 && red < 11000, "red pixels: " + red);
	}

	@Test
	public void watermarkIsDrawnOverTheImage() throws Exception {
		PdfDocument doc = document();
		doc.setWatermark(new IWatermark() {
			// Draws a green band 10 pixels high from x across the given width. The test finds it
			// at the top over the blue half, while row 50 stays blue.
			public void drawWatermark(Graphics2D g, int x, int pageIndex, int width, int height) {
				g.setColor(Color.green);
				g.fillRect(x, 0, width, 10);
			}
		});
		BufferedImage img = doc.getPageAt(0).getImage();
		assertEquals(0x00ff00, rgb(img, 150, 5));
		assertEquals(0x0000ff, rgb(img, 150, 50));
		assertEquals(0x00ff00, rgb(doc.getPageAt(0).renderPageRegion(72, BufferedImage.TYPE_INT_RGB, false), 150, 5));
	}

	@Test
	public void pageRegionIsAntialiasedUnlessLowQualityIsAsked() throws Exception {
		PdfDocument doc = new PdfDocument();
		// A circle of diameter 80 points centred at (50, 50); row 50 crosses its edge near x 10
		// and x 90.
		doc.addBlankPage(100, 100).createGraphics().fill(new Ellipse2D.Double(10, 10, 80, 80));
		for (int low = 0; low < 2; low++) {
			BufferedImage img = doc.getPageAt(0).renderPageRegion(72, BufferedImage.TYPE_INT_RGB, low == 1);
			int grey = 0;
			for (int x = 0; x < 100; x++)
				grey += rgb(img, x, 50) == 0 || rgb(img, x, 50) == 0xffffff ? 0 : 1;
			// With low == 0 some grey must appear; with low == 1 the row must be only black and
			// white.
			assertEquals(low == 0, grey > 0, "grey edge pixels: " + grey);
		}
	}

	@Test
	public void jpeg2000ImagesRender() throws Exception {
		for (String file : new String[] { "red-blue.jp2", "red-blue.j2k" }) {
			byte[] jpx = Files.readAllBytes(Paths.get(PageRenderTest.class.getResource(file).toURI()));
			List<Object> o = new ArrayList<Object>();
			o.add("<< /Type /Catalog /Pages 2 0 R >>");
			o.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
			o.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents 4 0 R /Resources << /XObject << /J 5 0 R >> >> >>");
			// Scales the unit image square to fill the whole 200 x 100 page.
			o.add("200 0 0 100 0 0 cm /J Do".getBytes());
			// ISO-8859-1 maps each byte to one char, so the data's char count equals its byte
			// count.
			o.add(stream("/Subtype /Image /Width 200 /Height 100 /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /JPXDecode",
					new String(jpx, StandardCharsets.ISO_8859_1)));
			BufferedImage img = new PdfDocument(new ByteArrayInputStream(PageTextTest.pdf(o)), null).getPageAt(0).getImage(72);
			assertEquals(0xff0000, rgb(img, 50, 50), file);
			assertEquals(0x0000ff, rgb(img, 150, 50), file);
		}
	}

	@Test
	public void groupsLayersThinLinesPixelsShadingMaskAndAnnotation() throws Exception {
		// getImage() gives one pixel per point here, so the 100 x 100 page becomes 100 x 100
		// pixels.
		BufferedImage img = document().getPageAt(1).getImage();
		// the layer is off in the default configuration
		assertEquals(0xffffff, rgb(img, 5, 95));
		// a group at half alpha shows its top object alone where two overlap
		int p = rgb(img, 30, 70);
		// Pixel (30, 70) is point (30, 30), inside the overlap. Only the group's blue shows there,
		// and at alpha 0.5 over white that gives full blue with red and green near 127.
		assertEquals(0xff, p & 0xff);
		assertEquals(127, p >> 16, 2);
		assertEquals(127, p >> 8 & 0xff, 2);
		// lines and rules thinner than a pixel cover one
		assertTrue((rgb(img, 50, 49) & 0xff) < 64, "a 0.1 point line shows: " + Integer.toHexString(rgb(img, 50, 49)));
		// The 0.2-point rule from y 5.2 to 5.4 falls in pixel row 94 (100 - 5.4 = 94.6), and x 40
		// lies within its 20 to 60 span.
		assertEquals(0, rgb(img, 40, 94));
		// an image enlarged without /Interpolate shows its pixels
		assertEquals(0xff0000, rgb(img, 18, 15));
		// inside the start circle (outside every circle of the shading) nothing is painted
		assertEquals(0xffffff, rgb(img, 80, 80));
		// Point (80, 30) is 10 from the centre, between the two circles, so it is painted black.
		assertEquals(0, rgb(img, 80, 70));
		// Point (62, 38) is about 25.5 from the centre, past the end circle. It is painted only
		// through the end extension, and it lies inside the clip.
		assertEquals(0, rgb(img, 62, 62));
		// a stencil mask filled with a pattern
		assertEquals(0x00ff00, rgb(img, 50, 97));
		// the annotation's appearance fills its rectangle
		assertEquals(0x00ff00, rgb(img, 90, 10));
	}
}
