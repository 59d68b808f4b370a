/*
 * Builds image XObject streams in memory, decodes them through FontLoader.getImage and checks ARGB
 * values of pixels in the resulting BufferedImage. Each test varies one part of the image
 * dictionary: Decode arrays, soft masks, color-key masks, stencil masks, and Indexed, Separation
 * and ICCBased color spaces. A DCT test covers JPEG data written with ImageIO. The last test shows
 * that an unknown filter is only reported when the pixels are decoded.
 */
package com.solvalio.pdf.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

public class ImageDecodingTest {
	/**
	 * One loader built with no document context, shared by every test in the class.
	 */
	private FontLoader loader = new FontLoader(null, null);

	/**
	 * Sets only the four keys every test needs and leaves ColorSpace out when cs is null, as
	 * stencil masks require. The data is unfiltered unless a test adds a Filter.
	 */
	static PdfStream image(int w, int h, int bpc, PdfObject cs, byte[] data) {
		PdfStream s = new PdfStream();
		s.put("Width", new PdfInteger(w));
		s.put("Height", new PdfInteger(h));
		s.put("BitsPerComponent", new PdfInteger(bpc));
		if (cs != null) {
			s.put("ColorSpace", cs);
		}
		s.setRawData(data);
		return s;
	}

	/**
	 * Builds integer arrays for Decode, Mask and function entries.
	 */
	static PdfArray arr(int... values) {
		PdfArray a = new PdfArray();
		for (int v : values) {
			a.add(new PdfInteger(v));
		}
		return a;
	}

	/**
	 * Passes null as the second argument and forces a full decode, so any decoding error surfaces
	 * here.
	 */
	private BufferedImage decode(PdfStream s) throws Exception {
		return loader.getImage(s, null).getBufferedImage();
	}

	@Test
	public void rgb8WithSoftMask() throws Exception {
		// Two pixels, three bytes each: 255,0,0 then 0,0,255.
		PdfStream s = image(2, 1, 8, new PdfName("DeviceRGB"), new byte[] { (byte) 255, 0, 0, 0, 0, (byte) 255 });
		BufferedImage img = decode(s);
		assertEquals(0xFFFF0000, img.getRGB(0, 0));
		assertEquals(0xFF0000FF, img.getRGB(1, 0));

		PdfStream masked = image(2, 1, 8, new PdfName("DeviceRGB"), new byte[] { (byte) 255, 0, 0, 0, 0, (byte) 255 });
		// The SMask gray samples become alpha, so pixel 0 (255) stays opaque and pixel 1 (0)
		// becomes fully transparent.
		masked.put("SMask", image(2, 1, 8, new PdfName("DeviceGray"), new byte[] { (byte) 255, 0 }));
		img = decode(masked);
		assertEquals(0xFFFF0000, img.getRGB(0, 0));
		// Only alpha is checked, because the color of a fully transparent pixel carries no
		// meaning.
		assertEquals(0, img.getRGB(1, 0) >>> 24);
	}

	@Test
	public void grayDecodeAndColorKey() throws Exception {
		PdfStream s = image(2, 1, 8, new PdfName("DeviceGray"), new byte[] { 0, (byte) 255 });
		// Decode [1 0] inverts the mapping: sample 0 becomes white and 255 becomes black.
		s.put("Decode", arr(1, 0));
		BufferedImage img = decode(s);
		assertEquals(0xFFFFFFFF, img.getRGB(0, 0));
		assertEquals(0xFF000000, img.getRGB(1, 0));

		PdfStream keyed = image(2, 1, 8, new PdfName("DeviceGray"), new byte[] { 10, (byte) 200 });
		// The color key [0 20] hides every sample from 0 to 20 inclusive, so 10 turns transparent
		// and 200 stays as opaque gray 0xC8.
		keyed.put("Mask", arr(0, 20));
		img = decode(keyed);
		assertEquals(0, img.getRGB(0, 0) >>> 24);
		assertEquals(0xFFC8C8C8, img.getRGB(1, 0));
	}

	@Test
	public void stencilMaskWithDecode() throws Exception {
		// Eight one-bit pixels: 0xF0 sets the first four bits and clears the last four.
		PdfStream s = image(8, 1, 1, null, new byte[] { (byte) 0xF0 });
		s.put("ImageMask", new PdfBoolean(true));
		RasterImage mask = loader.getImage(s, null);
		assertTrue(mask instanceof MaskImage);
		// With the default decode a 0 bit paints and a 1 bit is transparent, so pixel 0 (bit 1) is
		// clear and pixel 7 (bit 0) takes the stencil color.
		BufferedImage img = ((MaskImage) mask).getStencil(Color.RED);
		assertEquals(0, img.getRGB(0, 0) >>> 24);
		assertEquals(0xFFFF0000, img.getRGB(7, 0));

		PdfStream inverted = image(8, 1, 1, null, new byte[] { (byte) 0xF0 });
		inverted.put("ImageMask", new PdfBoolean(true));
		// Decode [1 0] swaps the roles, so set bits paint instead.
		inverted.put("Decode", arr(1, 0));
		// Read through getBufferedImage instead of getStencil, the painted pixels come out black.
		img = loader.getImage(inverted, null).getBufferedImage();
		assertEquals(0xFF000000, img.getRGB(0, 0));
		assertEquals(0, img.getRGB(7, 0) >>> 24);
	}

	@Test
	public void indexed2Bit() throws Exception {
		PdfArray cs = new PdfArray();
		cs.add(new PdfName("Indexed"));
		cs.add(new PdfName("DeviceRGB"));
		cs.add(new PdfInteger(2));
		cs.add(new PdfByteString(new byte[] { (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255 }));
		// Indices 2, 1, 0 in two bits each
		BufferedImage img = decode(image(3, 1, 2, cs, new byte[] { (byte) 0x90 }));
		// 0x90 is 10 01 00 00 in bits, so the pixels take palette entries 2, 1 and 0 (blue, green,
		// red), and the final two bits pad the row to a byte.
		assertEquals(0xFF0000FF, img.getRGB(0, 0));
		assertEquals(0xFF00FF00, img.getRGB(1, 0));
		assertEquals(0xFFFF0000, img.getRGB(2, 0));
	}

	@Test
	public void separationAndIccImages() throws Exception {
		PdfDictionary tint = new PdfDictionary();
		// A type 2 function with N 1 interpolates linearly from C0 at tint 0 to C1 at tint 1 in
		// the four CMYK components.
		tint.put("FunctionType", new PdfInteger(2));
		tint.put("Domain", arr(0, 1));
		tint.put("C0", arr(0, 0, 0, 0));
		tint.put("C1", arr(1, 0, 0, 0));
		tint.put("N", new PdfInteger(1));
		PdfArray sep = new PdfArray();
		sep.add(new PdfName("Separation"));
		sep.add(new PdfName("Spot"));
		sep.add(new PdfName("DeviceCMYK"));
		sep.add(tint);
		// Sample 0 gives tint 0, so CMYK 0,0,0,0 shows as white; sample 255 gives tint 1, so full
		// cyan shows as 0x00FFFF.
		BufferedImage img = decode(image(2, 1, 8, sep, new byte[] { 0, (byte) 255 }));
		assertEquals(0xFFFFFFFF, img.getRGB(0, 0));
		assertEquals(0xFF00FFFF, img.getRGB(1, 0));

		PdfStream profile = new PdfStream();
		profile.put("N", new PdfInteger(3));
		// The embedded profile is Java's built-in sRGB, so full red should come back as red, with
		// a tolerance of 3 to allow for rounding in the color conversion.
		profile.setRawData(ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData());
		PdfArray icc = new PdfArray();
		icc.add(new PdfName("ICCBased"));
		icc.add(profile);
		int rgb = decode(image(1, 1, 8, icc, new byte[] { (byte) 255, 0, 0 })).getRGB(0, 0);
		assertEquals(0xFF, (rgb >> 16) & 0xFF, 3);
		assertEquals(0, rgb & 0xFF, 3);
	}

	@Test
	public void dctThroughImageIO() throws Exception {
		// The image is a single solid color, so the center pixel should survive lossy JPEG
		// encoding to within 6 per channel.
		BufferedImage src = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				src.setRGB(x, y, 0x3366CC);
			}
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(src, "jpeg", jpeg);
		PdfStream s = image(16, 16, 8, new PdfName("DeviceRGB"), jpeg.toByteArray());
		s.put("Filter", new PdfName("DCTDecode"));
		RasterImage image = loader.getImage(s, null);
		// DCT-filtered data gives a DctImageSource rather than a raster decoded up front.
		assertTrue(image instanceof DctImageSource);
		int rgb = image.getBufferedImage().getRGB(8, 8);
		assertEquals(0x33, (rgb >> 16) & 0xFF, 6);
		assertEquals(0x66, (rgb >> 8) & 0xFF, 6);
		assertEquals(0xCC, rgb & 0xFF, 6);
	}

	@Test
	public void unknownFilterFailsWhenDecoded() throws Exception {
		// The three data bytes are too few for 4x4 RGB, but the test expects the unknown filter to
		// be the error that is raised.
		PdfStream s = image(4, 4, 8, new PdfName("DeviceRGB"), new byte[] { 1, 2, 3 });
		s.put("Filter", new PdfName("NoSuchDecode"));
		// getImage itself does not throw; the PDFException is raised only by getBufferedImage.
		RasterImage image = loader.getImage(s, null);
		try {
			image.getBufferedImage();
			fail();
		} catch (PDFException expected) {
		}
	}
}
