/*
 * Builds image XObjects through ImageData from AWT images and JPEG files and checks the resulting
 * streams: colour space, filter, decoded samples, a soft mask for alpha, one-bit samples for
 * bilevel output, and a JPEG kept as its own bytes with its resolution. The jpeg helper writes a
 * JFIF file whose density is set through the JPEG metadata tree, so resolution can be tested
 * without an image file on disk.
 */
package com.solvalio.pdf.support;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.compression.ImageParams;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Image XObjects made from images: samples, soft masks, JPEG pass-through and resolution.
 */
public class ImageDataTest {
	@Test
	public void rgbImageGivesFlateSamples() throws Exception {
		BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, 0xff0000);
		img.setRGB(1, 0, 0x0000ff);
		// 144 and 144 are the resolution; it comes back from the stream through getDpiX.
		PdfImage x = new ImageData(img, 144, 144, ImageParams.FLATE, 0).createStream();
		assertEquals("Image", x.getResolved("Subtype").asString());
		assertEquals("DeviceRGB", x.getResolved("ColorSpace").asString());
		assertEquals("FlateDecode", x.getResolved("Filter").asString());
		// Three samples per pixel in order: the red pixel gives 255 0 0, then the blue one 0 0
		// 255.
		assertArrayEquals(new byte[] { (byte) 255, 0, 0, 0, 0, (byte) 255 }, x.getDecodedData());
		assertEquals(144, x.getDpiX());
		// An opaque image gets no SMask.
		assertNull(x.getResolved("SMask"));
	}

	@Test
	public void translucentPixelsGiveSoftMask() throws Exception {
		BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(0, 0, 0xff000000);
		// Alpha 0x80 is 128, so the mask holds 255 for the opaque black pixel and 128 for the
		// half-transparent white one.
		img.setRGB(1, 0, 0x80ffffff);
		PdfImage x = new ImageData(img, null).createStream();
		PdfStream mask = (PdfStream) x.getResolved("SMask");
		assertArrayEquals(new byte[] { (byte) 255, (byte) 128 }, mask.getDecodedData());
	}

	@Test
	public void bilevelGivesOneBitGray() throws Exception {
		// Nine pixels need two bytes per row; only pixels 0 and 8 are white.
		BufferedImage img = new BufferedImage(9, 1, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, 0xffffff);
		img.setRGB(8, 0, 0xffffff);
		PdfImage x = new ImageData(img, 72, 72, ImageParams.BILEVEL, 0).createStream();
		assertEquals(1, x.getResolved("BitsPerComponent").intValue());
		// White gives a set bit: pixel 0 is the top bit of the first byte and pixel 8 the top bit
		// of the second, the rest padding, so 0x80 0x80.
		assertArrayEquals(new byte[] { (byte) 0x80, (byte) 0x80 }, x.getDecodedData());
	}

	@Test
	public void jpegFileKeepsItsBytesAndResolution() throws Exception {
		BufferedImage img = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
		img.getGraphics().setColor(Color.red);
		img.getGraphics().fillRect(0, 0, 30, 20);
		byte[] jpeg = jpeg(img, 150);
		ImageData d = ImageData.read(new ByteArrayInputStream(jpeg));
		// 30 pixels at 150 dots per inch is 0.2 inch.
		assertEquals(0.2, d.getWidthInches(), 1e-9);
		PdfImage x = d.createStream();
		assertEquals("DCTDecode", x.getResolved("Filter").asString());
		// The JPEG bytes pass through unchanged as the raw stream data under DCTDecode.
		assertArrayEquals(jpeg, x.getRawData());
		assertEquals(150, x.getDpiY());
	}

	@Test
	public void unreadableDataIsRefused() {
		assertThrows(PDFException.class, new org.junit.jupiter.api.function.Executable() {
			public void execute() throws Throwable {
				// Data that no image reader recognises must make read throw PDFException.
				ImageData.read(new ByteArrayInputStream("not an image".getBytes("US-ASCII")));
			}
		});
	}

	/** A JFIF file with the given dots per inch. */
	public static byte[] jpeg(BufferedImage img, int dpi) throws Exception {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		IIOMetadata md = writer.getDefaultImageMetadata(new javax.imageio.ImageTypeSpecifier(img), param);
		Element tree = (Element) md.getAsTree("javax_imageio_jpeg_image_1.0");
		Element jfif = (Element) tree.getElementsByTagName("app0JFIF").item(0);
		// In the JFIF APP0 node, resUnits 1 means the densities count dots per inch.
		jfif.setAttribute("resUnits", "1");
		jfif.setAttribute("Xdensity", String.valueOf(dpi));
		jfif.setAttribute("Ydensity", String.valueOf(dpi));
		// setFromTree writes the edited tree back into the metadata the writer uses.
		md.setFromTree("javax_imageio_jpeg_image_1.0", tree);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out);
		writer.setOutput(ios);
		writer.write(null, new IIOImage(img, null, md), param);
		// Closing the image output stream flushes its cached bytes into out before they are read.
		ios.close();
		writer.dispose();
		assertTrue(out.size() > 0);
		return out.toByteArray();
	}
}
