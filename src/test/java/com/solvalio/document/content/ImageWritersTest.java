/*
 * Writes small images through the PNG, JPEG, TIFF and GIF writers into memory and reads them back
 * with ImageIO to check size, one known pixel and the stored resolution. Each test builds its
 * image with image and opens the bytes with reader. It pulls resolution data out of the reader's
 * metadata tree with node or dpi.
 */
package com.solvalio.document.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.pdf.TIFFOptions;
import com.solvalio.pdf.image.JpegWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

public class ImageWritersTest {
	/**
	 * Only pixel (1,1) gets a colour, so reading that pixel back shows whether colours came
	 * through; every other pixel keeps the zero start value.
	 */
	private static BufferedImage image(int w, int h, int type) {
		BufferedImage img = new BufferedImage(w, h, type);
		img.setRGB(1, 1, 0xFF336699);
		return img;
	}

	private static ImageReader reader(String format, byte[] data) throws Exception {
		// Takes the first registered ImageIO reader for the format; next throws
		// NoSuchElementException if there is none.
		ImageReader reader = ImageIO.getImageReadersByFormatName(format).next();
		reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data)));
		return reader;
	}

	private static Element node(ImageReader reader, String format, String name) throws Exception {
		// Returns the first element with the given tag in the named metadata format, or null when
		// the tag is missing.
		IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree(format);
		return (Element) root.getElementsByTagName(name).item(0);
	}

	@Test
	public void pngKeepsDpi() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PngWriter.write(out, image(30, 20, BufferedImage.TYPE_INT_RGB), 150, 300);
		ImageReader reader = reader("png", out.toByteArray());
		assertEquals(30, reader.read(0).getWidth());
		assertEquals(0xFF336699, reader.read(0).getRGB(1, 1));
		Element phys = node(reader, "javax_imageio_png_1.0", "pHYs");
		// pHYs stores pixels per metre, and multiplying by 0.0254 gives dots per inch again: 150
		// dpi is about 5906 per metre, and 5906 * 0.0254 rounds to 150.
		assertEquals(150, Math.round(Integer.parseInt(phys.getAttribute("pixelsPerUnitXAxis")) * 0.0254));
		assertEquals(300, Math.round(Integer.parseInt(phys.getAttribute("pixelsPerUnitYAxis")) * 0.0254));
	}

	@Test
	public void jpegFromArgbKeepsDpi() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The source has an alpha channel; reading the result back and finding height 8 shows the
		// writer still produced a readable JPEG.
		JpegWriter.write(out, image(16, 8, BufferedImage.TYPE_INT_ARGB), 200, 200, 0.9f);
		ImageReader reader = reader("jpeg", out.toByteArray());
		assertEquals(8, reader.read(0).getHeight());
		Element jfif = node(reader, "javax_imageio_jpeg_image_1.0", "app0JFIF");
		// In JFIF, resUnits 1 means the densities are in dots per inch, so Xdensity holds the dpi
		// directly.
		assertEquals("1", jfif.getAttribute("resUnits"));
		assertEquals("200", jfif.getAttribute("Xdensity"));
	}

	private static int dpi(ImageReader reader) throws Exception {
		Element size = node(reader, "javax_imageio_1.0", "HorizontalPixelSize");
		// The standard metadata gives the pixel size in millimetres, so dpi is 25.4 divided by it:
		// 120 dpi is about 0.2117 mm, which turns back into 120.
		return (int) Math.round(25.4 / Double.parseDouble(size.getAttribute("value")));
	}

	@Test
	public void multiPageTiffWithDpiAndCompression() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TiffWriter tiff = new TiffWriter(out, new TIFFOptions(120, "LZW"));
		tiff.addPage(image(40, 20, BufferedImage.TYPE_INT_RGB));
		tiff.addPage(image(20, 10, BufferedImage.TYPE_INT_RGB));
		tiff.close();
		ImageReader reader = reader("tiff", out.toByteArray());
		// getNumImages(true) scans the whole stream, so both added pages must have been written by
		// the time close returns.
		assertEquals(2, reader.getNumImages(true));
		assertEquals(20, reader.read(1).getWidth());
		assertEquals(0xFF336699, reader.read(0).getRGB(1, 1));
		assertEquals(120, dpi(reader));

		out.reset();
		TiffWriter.write(out, image(40, 20, BufferedImage.TYPE_INT_RGB), new TIFFOptions(96, "CCITT T.6"));
		reader = reader("tiff", out.toByteArray());
		// CCITT T.6 is a bilevel compression, so the page read back has one bit per pixel.
		assertEquals(1, reader.read(0).getColorModel().getPixelSize());
		assertEquals(96, dpi(reader));
	}

	@Test
	public void gif() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// GIF keeps colours in a palette, and the test expects the set pixel to come back with its
		// exact colour.
		GifWriter.write(out, image(10, 10, BufferedImage.TYPE_INT_RGB), 72, 72);
		assertEquals(0xFF336699, ImageIO.read(new ByteArrayInputStream(out.toByteArray())).getRGB(1, 1));
	}
}
