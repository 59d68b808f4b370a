/*
 * Each test feeds images or text through PdfDocument's add methods and checks three things: the
 * page size, the image XObject's filter, colour space or bit depth, and rendered pixels after a
 * save and reopen. Page size in points is pixels × 72 / dpi, so a 40 by 20 image at 144 dpi gives
 * a 20 by 10 page. Tests read the last page, or count pages from before the call, rather than
 * assume a new document is empty. redOverBlue makes the shared test image; encode and file turn it
 * into bytes or a file in the temporary directory.
 */
package com.solvalio.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.TextToPDFSettings;
import com.solvalio.pdf.compression.ImageParams;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.awt.image.Raster;
import java.awt.image.DataBuffer;
import java.awt.print.PageFormat;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Images and text to PDF: one page per image, sized by its resolution; text wrapped over pages.
 */
public class ImagesToPdfTest {
	/**
	 * JUnit supplies a fresh temporary directory for each test; file writes its inputs there.
	 */
	@TempDir
	File dir;

	/** The document saved and opened again. */
	static PdfDocument reopen(PdfDocument doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.save(out);
		return new PdfDocument(new ByteArrayInputStream(out.toByteArray()), null);
	}

	/** The last page rendered at 72 DPI, after a save and open. */
	static BufferedImage render(PdfDocument doc) throws Exception {
		PdfDocument read = reopen(doc);
		// The last page is the one the test has just added.
		return read.getPageAt(read.getPageCount() - 1).getImage(72);
	}

	static int rgb(BufferedImage img, int x, int y) {
		return img.getRGB(x, y) & 0xffffff;
	}

	/** w x h pixels: red above, blue below. */
	static BufferedImage redOverBlue(int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(Color.blue);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.red);
		// The top h / 2 rows are red: with h 20, rows 0 to 9 are red and 10 to 19 blue.
		g.fillRect(0, 0, w, h / 2);
		return img;
	}

	static byte[] encode(BufferedImage img, String format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	File file(String name, byte[] data) throws Exception {
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	static void assertPage(PdfDocument doc, double w, double h) {
		Page page = doc.getPageAt(doc.getPageCount() - 1);
		assertEquals(w, page.getWidth(), 1e-3);
		assertEquals(h, page.getHeight(), 1e-3);
	}

	private static PdfStream image(Page page) throws PDFException {
		// The pages here hold a single image, so the first XObject key finds it.
		PdfDictionary xobjects = PageGraphicsTest.resources(page, "XObject");
		return (PdfStream) xobjects.getResolved(xobjects.keys().nextElement());
	}

	@Test
	public void jpegPageHasTheSizeItsResolutionGives() throws Exception {
		BufferedImage img = new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB);
		// 300 by 150 pixels at 150 dpi is 300 × 72 / 150 = 144 by 72 points.
		byte[] jpeg = com.solvalio.pdf.support.ImageDataTest.jpeg(img, 150);
		PdfDocument doc = new PdfDocument();
		doc.addJpegStream(new ByteArrayInputStream(jpeg));
		Page page = doc.getPageAt(doc.getPageCount() - 1);
		assertEquals(144, page.getWidth(), 1e-3);
		assertEquals(72, page.getHeight(), 1e-3);
		assertEquals("DCTDecode", image(page).getResolved("Filter").asString());
		// the flip leaves a negative zero, which is written as -0
		assertTrue(PageGraphicsTest.content(page).matches("(?s).*144 -?0 -?0 72 0 0 cm.*"), PageGraphicsTest.content(page));
	}

	@Test
	public void everyTiffFrameBecomesAPage() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out);
		writer.setOutput(ios);
		// The two frames are written as one sequence, so the TIFF holds two images.
		writer.prepareWriteSequence(null);
		writer.writeToSequence(new IIOImage(new BufferedImage(72, 144, BufferedImage.TYPE_INT_RGB), null, null), null);
		writer.writeToSequence(new IIOImage(new BufferedImage(144, 72, BufferedImage.TYPE_BYTE_BINARY), null, null), null);
		writer.endWriteSequence();
		ios.close();
		PdfDocument doc = new PdfDocument();
		// Counting from the page count before the call shows exactly two pages were added, one per
		// frame.
		int before = doc.getPageCount();
		doc.addTiffStream(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(before + 2, doc.getPageCount());
		Page second = doc.getPageAt(before + 1);
		// The second frame is TYPE_BYTE_BINARY, so its image is stored at 1 bit per component.
		assertEquals(1, image(second).getResolved("BitsPerComponent").intValue());
	}

	@Test
	public void unreadableImageIsRefused() {
		assertThrows(PDFException.class, new org.junit.jupiter.api.function.Executable() {
			public void execute() throws Throwable {
				// Plain ASCII text is not a JPEG and must be refused with PDFException.
				new PdfDocument().addJpegStream(new ByteArrayInputStream("no image".getBytes(StandardCharsets.US_ASCII)));
			}
		});
	}

	@Test
	public void longTextIsWrappedOverPages() throws Exception {
		StringBuilder sb = new StringBuilder();
		// Sixty lines, each too long for one line on the page, fill at least two pages.
		for (int i = 0; i < 60; i++) {
			sb.append("line ").append(i).append(" of a text that is long enough to be wrapped once on the page\n");
		}
		PdfDocument doc = new PdfDocument();
		int before = doc.getPageCount();
		doc.addTextStream(new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.US_ASCII)), new TextToPDFSettings());
		assertTrue(doc.getPageCount() - before >= 2);
		String first = PageGraphicsTest.content(doc.getPageAt(before));
		assertTrue(first.contains("(line 0 of a text"), first);
	}

	@Test
	public void imageFileIsAnUprightPageAtItsPixelSize() throws Exception {
		PdfDocument doc = new PdfDocument();
		// The upper-case extension is still recognised, and with no resolution stored the page is
		// 40 by 20 points, one point per pixel.
		doc.addImageFile(file("a.PNG", encode(redOverBlue(40, 20), "png")));
		assertPage(doc, 40, 20);
		BufferedImage img = render(doc);
		// Row 4 falls in the red top half, row 15 in the blue lower half.
		assertEquals(0xff0000, rgb(img, 20, 4));
		assertEquals(0x0000ff, rgb(img, 20, 15));
		assertThrows(PDFException.class, new org.junit.jupiter.api.function.Executable() {
			public void execute() throws Throwable {
				// A file with a .txt extension is refused.
				new PdfDocument().addImageFile(file("a.txt", new byte[1]));
			}
		});
	}

	@Test
	public void gifsTakeTheGivenResolution() throws Exception {
		PdfDocument doc = new PdfDocument();
		byte[] gif = encode(redOverBlue(40, 20), "gif");
		doc.addImageStream(new ByteArrayInputStream(gif), "GIF");
		assertPage(doc, 40, 20);
		// At 144 dpi the same 40 by 20 GIF gives 40 × 72 / 144 = 20 by 10 points.
		doc.addGifFile(file("a.gif", gif).getPath(), 144);
		assertPage(doc, 20, 10);
		// The 10-point page renders 10 rows high; row 8 is in the lower half, so it is blue.
		assertEquals(0x0000ff, rgb(render(doc), 10, 8));
	}

	@Test
	public void pngPageIsSizedByItsPhysChunk() throws Exception {
		BufferedImage img = redOverBlue(150, 75);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
		IIOMetadata md = writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), null);
		IIOMetadataNode phys = new IIOMetadataNode("pHYs");
		// 5906 × 0.0254 ≈ 150 pixels an inch, so 150 by 75 pixels become 72 by 36 points.
		phys.setAttribute("pixelsPerUnitXAxis", "5906");
		phys.setAttribute("pixelsPerUnitYAxis", "5906");
		phys.setAttribute("unitSpecifier", "meter");
		IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
		root.appendChild(phys);
		md.mergeTree("javax_imageio_png_1.0", root);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out);
		writer.setOutput(ios);
		writer.write(new IIOImage(img, null, md));
		ios.close();
		PdfDocument doc = new PdfDocument();
		doc.addPngFile(file("a.png", out.toByteArray()).getPath());
		// 5906 pixels a metre is 150 DPI
		assertPage(doc, 72, 36);
		// Row 8 of 36 is in the red top half.
		assertEquals(0xff0000, rgb(render(doc), 36, 8));
	}

	@Test
	public void scaledImageTakesTheGivenResolution() throws Exception {
		PdfDocument doc = new PdfDocument();
		byte[] jpeg = com.solvalio.pdf.support.ImageDataTest.jpeg(redOverBlue(40, 20), 150);
		// At 36 dpi, 40 by 20 pixels become 80 by 40 points, and the JPEG data is kept as
		// DCTDecode.
		doc.addScaledImageFile(file("a.jpg", jpeg).getPath(), 36);
		assertPage(doc, 80, 40);
		assertEquals("DCTDecode", image(doc.getPageAt(0)).getResolved("Filter").asString());
		// At 144 dpi the PNG gives 20 by 10 points.
		doc.addScaledImageStream(new ByteArrayInputStream(encode(redOverBlue(40, 20), "png")), 144);
		assertPage(doc, 20, 10);
	}

	@Test
	public void bufferedImageGoesOnAPageOfTheGivenSize() throws Exception {
		PdfDocument doc = new PdfDocument();
		// The page takes the given 80 by 40 size.
		doc.addBufferedImage(redOverBlue(40, 20), 80, 40, 4);
		assertPage(doc, 80, 40);
		BufferedImage img = render(doc);
		assertEquals(0xff0000, rgb(img, 10, 4));
		// The test expects (60, 30) to stay white, so the image does not fill the whole page.
		assertEquals(0xffffff, rgb(img, 60, 30));
		// a JPEG holds the colour and the soft mask the alpha: half blue over white
		BufferedImage half = new BufferedImage(60, 60, BufferedImage.TYPE_INT_ARGB);
		// Alpha 0x80 is 128 / 255, about half, over pure blue.
		for (int y = 0; y < 60; y++)
			for (int x = 0; x < 60; x++)
				half.setRGB(x, y, 0x800000ff);
		doc.addBufferedImage(half, 60, 60, ImageParams.JPEG);
		int p = rgb(render(doc), 30, 30);
		// Half blue over white leaves red near 0x7f and blue at 0xff; the tolerance of 3 allows
		// for JPEG loss.
		assertEquals(0x7f, p >> 16, 3);
		assertEquals(0xff, p & 0xff, 3);
	}

	@Test
	public void bufferedImageScaledToGrayAtItsResolution() throws Exception {
		PdfDocument doc = new PdfDocument();
		// The page is 40 × 72 / 144 = 20 by 10 points, and the image is stored in DeviceGray.
		doc.addBufferedImageScaled(redOverBlue(40, 20), 4, 2, 144);
		assertPage(doc, 20, 10);
		assertEquals("DeviceGray", image(doc.getPageAt(0)).getResolved("ColorSpace").asString());
	}

	@Test
	public void textFromAStringBreaksPagesAtFormFeeds() throws Exception {
		// The default PageFormat gives a page 612 wide; the form feed starts the second page,
		// which holds "World".
		PdfDocument doc = reopen(PdfDocument.fromText("Hello\fWorld", new PageFormat()));
		assertEquals(2, doc.getPageCount());
		assertEquals(612, doc.getPageAt(1).getWidth(), 1e-3);
		assertTrue(PageGraphicsTest.content(doc.getPageAt(1)).contains("(World) Tj"));
	}

	@Test
	public void textWrapsAtTheMarginInTheFontItIsWrittenIn() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 30; i++)
			sb.append("lorem ipsum dolor sit amet ");
		TextToPDFSettings settings = new TextToPDFSettings();
		settings.setFont(new java.awt.Font("Serif", java.awt.Font.PLAIN, 12));
		PdfDocument doc = new PdfDocument();
		doc.addTextStream(new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.US_ASCII)), settings);
		// Captures the text of the first string shown with Tj on the page.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\((.*)\\) Tj").matcher(PageGraphicsTest.content(doc.getPageAt(0)));
		assertTrue(m.find());
		double w = 0;
		// Times widths are per 1000 units of the em; at 12 points each unit counts 0.012.
		for (char c : m.group(1).trim().toCharArray())
			w += com.solvalio.render.font.metrics.TimesRomanMetrics.getMetrics().getWidth(c == ' ' ? "space" : String.valueOf(c)) * 0.012;
		// written in Times: the line is less than a word short of the 468 points between the margins
		assertTrue(w > 435 && w <= 468, "" + w);
	}

	@Test
	public void textFileIsDrawnOverItsBackgroundImage() throws Exception {
		BufferedImage bg = redOverBlue(10, 10);
		TextToPDFSettings settings = new TextToPDFSettings();
		settings.setUseBackground(true);
		// A 10 by 10 red-over-blue PNG is used as the background of every page.
		settings.setBgndFile(file("bg.png", encode(bg, "png")).getPath());
		PdfDocument doc = new PdfDocument();
		doc.addTextFile(file("a.txt", "one\ftwo".getBytes(StandardCharsets.US_ASCII)).getPath(), settings);
		assertEquals(2, doc.getPageCount());
		// A point low on the page falls in the background's blue lower half.
		assertEquals(0x0000ff, rgb(render(doc), 600, 780));
		// one image for both pages
		assertSame(image(doc.getPageAt(0)), image(doc.getPageAt(1)));
	}

	@Test
	public void cmykJpegIsKeptAsItIs() throws Exception {
		// a four-component JPEG (cyan 0, magenta and yellow full, black 0: red), which the JDK cannot decode
		WritableRaster raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, 40, 20, 4, null);
		// Components 0, 255, 255, 0 are raw CMYK with full magenta and yellow, which prints as
		// red.
		for (int y = 0; y < 20; y++)
			for (int x = 0; x < 40; x++)
				raster.setPixel(x, y, new int[] { 0, 255, 255, 0 });
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(jpeg);
		writer.setOutput(ios);
		// Writing the raster rather than a BufferedImage keeps four components in the JPEG, with
		// no colour model to convert them.
		writer.write(null, new IIOImage(raster, null, null), null);
		ios.close();
		PdfDocument doc = new PdfDocument();
		doc.addJpegStream(new ByteArrayInputStream(jpeg.toByteArray()));
		Page page = doc.getPageAt(doc.getPageCount() - 1);
		// With no resolution given, 40 pixels become 40 points.
		assertEquals(40, page.getWidth(), 1e-3);
		assertEquals("DeviceCMYK", image(page).getResolved("ColorSpace").asString());
		int rgb = page.getImage(72).getRGB(20, 10);
		// The render must read as red: a strong red channel and a weak green one, with margins for
		// the CMYK-to-RGB conversion.
		assertTrue((rgb >> 16 & 0xff) > 200 && (rgb >> 8 & 0xff) < 80, Integer.toHexString(rgb));
	}
}
