/*
 * Checks that ColorSpaceFactory turns PDF colour space objects into converters that give the
 * expected packed RGB value. It covers device, CIE-based, indexed, separation, DeviceN and
 * ICC-based spaces. Each test builds the space as a PDF array or name with arr and converts
 * through rgb. The result is compared exactly, or through near when rounding may differ by up to 2
 * per channel.
 */
package com.solvalio.pdf.font.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.graphics.colorspace.DeviceRgbColorSpace;
import com.solvalio.graphics.colorspace.IccColorSpace;
import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.RealNumber;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;

import org.junit.jupiter.api.Test;

public class ColorSpaceFactoryTest {
	private ColorSpaceFactory factory = new ColorSpaceFactory(new FontLoader(null, null));

	/**
	 * Strings always become names, never PDF strings; Integer and Double become integer and real
	 * numbers; anything else must already be a PdfObject.
	 */
	static PdfArray arr(Object... items) {
		PdfArray a = new PdfArray();
		for (Object o : items) {
			if (o instanceof String) {
				a.add(new PdfName((String) o));
			} else if (o instanceof Integer) {
				a.add(new PdfInteger((Integer) o));
			} else if (o instanceof Double) {
				a.add(new RealNumber((Double) o));
			} else {
				a.add((PdfObject) o);
			}
		}
		return a;
	}

	private int rgb(PdfObject cs, float... comps) throws PDFException {
		// Masks off the top byte, keeping only the 24 RGB bits.
		return factory.getColorSpace(cs, null).toRgb(comps) & 0xFFFFFF;
	}

	private static void near(int expected, int actual) {
		// Compares blue, green and red one byte at a time, allowing a difference of 2 and showing
		// the whole value in hex on failure.
		for (int shift = 0; shift < 24; shift += 8) {
			assertEquals((expected >> shift) & 0xFF, (actual >> shift) & 0xFF, 2, Integer.toHexString(actual));
		}
	}

	/** Tint 0..1 to CMYK cyan 0..1. */
	private static PdfDictionary cyanTint() {
		// A linear type 2 function (N 1): tint t gives CMYK (t, 0, 0, 0), so tint 1 is full cyan.
		PdfDictionary f = new PdfDictionary();
		f.put("FunctionType", new PdfInteger(2));
		f.put("Domain", arr(0, 1));
		f.put("C0", arr(0, 0, 0, 0));
		f.put("C1", arr(1, 0, 0, 0));
		f.put("N", new PdfInteger(1));
		return f;
	}

	@Test
	public void deviceSpaces() throws PDFException {
		assertEquals(0x808080, rgb(new PdfName("DeviceGray"), 0.5f));
		// The abbreviated name RGB is accepted like DeviceRGB.
		assertEquals(0xFF8000, rgb(new PdfName("RGB"), 1, 0.5f, 0));
		assertEquals(0xFFFFFF, rgb(new PdfName("DeviceCMYK"), 0, 0, 0, 0));
		assertEquals(0x00FFFF, rgb(new PdfName("DeviceCMYK"), 1, 0, 0, 0));
		assertEquals(0x000000, rgb(new PdfName("DeviceCMYK"), 0, 0, 0, 1));
	}

	@Test
	public void cieSpaces() throws PDFException {
		PdfDictionary d65 = new PdfDictionary();
		d65.put("WhitePoint", arr(0.9505, 1, 1.089));
		// With L 100 and no a or b, Lab gives white; L 50 gives the mid grey 0x77.
		near(0xFFFFFF, rgb(arr("Lab", d65), 100, 0, 0));
		near(0x777777, rgb(arr("Lab", d65), 50, 0, 0));
		PdfDictionary gray = new PdfDictionary();
		gray.put("WhitePoint", arr(0.9505, 1, 1.089));
		gray.put("Gamma", new RealNumber(2.2));
		near(0x818181, rgb(arr("CalGray", gray), 0.5f));
		PdfDictionary cal = new PdfDictionary();
		cal.put("WhitePoint", arr(0.9505, 1, 1.089));
		// With this matrix, the input 1, 0, 0 must come out as pure red.
		cal.put("Matrix", arr(0.4124, 0.2126, 0.0193, 0.3576, 0.7152, 0.1192, 0.1805, 0.0722, 0.9505));
		near(0xFF0000, rgb(arr("CalRGB", cal), 1, 0, 0));
	}

	@Test
	public void indexedSeparationDeviceN() throws PDFException {
		// hival 1 gives two entries: index 0 is 255,0,0 (red) and index 1 is 0,255,0 (green).
		PdfArray indexed = arr("Indexed", "DeviceRGB", 1, new PdfByteString(new byte[] { (byte) 255, 0, 0, 0, (byte) 255, 0 }));
		assertEquals(0x00FF00, rgb(indexed, 1));
		assertEquals(0xFF0000, rgb(indexed, 0));
		assertEquals(0x00FFFF, rgb(arr("Separation", "Spot", "DeviceCMYK", cyanTint()), 1));
		// All applies the tint to every colorant, as grey: 255 minus 0.25 of 255 is 191, or 0xBF.
		assertEquals(0xBFBFBF, rgb(arr("Separation", "All", "DeviceCMYK", cyanTint()), 0.25f));
		// Not masked: for None, the whole returned int, including the top byte, must be 0.
		assertEquals(0, factory.getColorSpace(arr("Separation", "None", "DeviceCMYK", cyanTint()), null).toRgb(new float[] { 1 }));
		// Half cyan takes red to about 127.5, so near allows 0x7F or 0x80.
		near(0x80FFFF, rgb(arr("DeviceN", arr("Cyan"), "DeviceCMYK", cyanTint()), 0.5f));
	}

	@Test
	public void iccBasedAndFallback() throws PDFException {
		PdfStream profile = new PdfStream();
		profile.put("N", new PdfInteger(3));
		profile.setRawData(ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData());
		DeviceColorSpace icc = factory.getColorSpace(arr("ICCBased", profile), null);
		assertTrue(icc instanceof IccColorSpace);
		near(0xFF0000, icc.toRgb(new float[] { 1, 0, 0 }));

		PdfStream broken = new PdfStream();
		broken.put("N", new PdfInteger(3));
		broken.setRawData(new byte[] { 1, 2, 3 });
		// Profile bytes that cannot be read fall back to the device space with N components, here
		// RGB.
		assertTrue(factory.getColorSpace(arr("ICCBased", broken), null) instanceof DeviceRgbColorSpace);
	}
}
