/*
 * Turns a stream's JPEG bytes into a Raster and hands it out row by row through BufferedRaster.
 * The decoded raster is held through a SoftReference, so repeated openSource calls reuse it until
 * memory pressure clears it and the next call decodes again. When the JPEG's band count differs
 * from the declared colour space's component count, the colour space is replaced by the device
 * gray, RGB or CMYK space that matches the JPEG, which also changes what later readers of
 * colorSpace see.
 */
package com.solvalio.pdf.image;

import com.solvalio.graphics.colorspace.DeviceCmykColorSpace;
import com.solvalio.graphics.colorspace.DeviceGrayColorSpace;
import com.solvalio.graphics.colorspace.DeviceRgbColorSpace;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * A JPEG (DCTDecode) image decoded with ImageIO. Gray and three-component JPEGs are read as gray
 * and RGB; four-component ones (CMYK, or YCCK when the Adobe marker says so) are read raw, YCCK
 * turned into CMYK. The samples are 8 bits; Decode still applies.
 */
public class DctImageSource extends RasterImage {
	private SoftReference<Raster> cached;

	public DctImageSource(PdfStream stream, FontLoader context, PdfResources resources) throws PDFException {
		super(stream, context, resources);
		// Every sample is reported as 8 bits whatever the stream declares.
		bitsPerComponent = 8;
	}

	@Override
	public PixelSource openSource() throws PDFException {
		Raster raster = cached == null ? null : cached.get();
		if (raster == null) {
			raster = decode();
			cached = new SoftReference<Raster>(raster);
		}
		int bands = raster.getNumBands();
		if (bands != colorSpace.getComponentCount()) {
			// The JPEG decides the component count.
			colorSpace = bands == 1 ? DeviceGrayColorSpace.getInstance() : bands == 4 ? DeviceCmykColorSpace.getInstance()
					: DeviceRgbColorSpace.getInstance();
		}
		return new BufferedRaster(raster, bands, 8);
	}

	private Raster decode() throws PDFException {
		// Uses the data up to the DCT filter, under whichever of its two names is last, so ImageIO
		// decodes the JPEG itself; otherwise the raw stream bytes.
		byte[] data = stream.isLastFilter("DCTDecode") || stream.isLastFilter("DCT") //$NON-NLS-1$ //$NON-NLS-2$
				? stream.getDataUntilFilter(stream.isLastFilter("DCT") ? "DCT" : "DCTDecode") : stream.getRawData(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Takes the first JPEG reader ImageIO offers; next() throws NoSuchElementException when
		// none is registered.
		ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next(); //$NON-NLS-1$
		try {
			reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data)));
			// readRaster returns the stored components without colour conversion, used here to
			// count bands.
			Raster raster = reader.readRaster(0, null);
			if (raster.getNumBands() != 4) {
				// Gray and YCbCr/RGB: let ImageIO convert the colours.
				return reader.read(0).getRaster();
			}
			// Four bands stay as read: with Adobe transform 2 they are YCCK and get converted,
			// otherwise (0, 1 or no marker) they are taken as CMYK.
			if (adobeTransform(data) == 2) {
				raster = ycckToCmyk(raster);
			}
			return raster;
		} catch (IOException e) {
			throw new PDFException("Error decoding JPEG image.", e); //$NON-NLS-1$
		} finally {
			reader.dispose();
		}
	}

	/**
	 * The transform flag of the Adobe APP14 marker (0 none, 1 YCbCr, 2 YCCK), or -1 without one.
	 */
	static int adobeTransform(byte[] jpeg) {
		// Starts after the two-byte SOI marker and walks the marker segments: FF, the marker code,
		// then a big-endian length that counts its own two bytes but not the FF and the code.
		int pos = 2;
		while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xFF) == 0xFF) {
			int marker = jpeg[pos + 1] & 0xFF;
			int length = (jpeg[pos + 2] & 0xFF) << 8 | (jpeg[pos + 3] & 0xFF);
			// Markers are only scanned up to start of scan, where entropy-coded data begins.
			if (marker == 0xDA) {
				break;
			}
			// The segment data starts at pos + 4 with "Adobe", then a two-byte version and two
			// two-byte flag words, which puts the transform byte at pos + 15.
			if (marker == 0xEE && length >= 12 && pos + 15 <= jpeg.length && new String(jpeg, pos + 4, 5).equals("Adobe")) { //$NON-NLS-1$
				return jpeg[pos + 15] & 0xFF;
			}
			// Skips the two marker bytes plus the length, e.g. from pos 2 with length 16 to pos
			// 20.
			pos += 2 + length;
		}
		// Also -1 when the walk meets a byte that is not FF or runs out of data.
		return -1;
	}

	private static Raster ycckToCmyk(Raster ycck) {
		// Same size and band layout as the input, starting at 0,0; the loop rewrites only the
		// first three samples of each pixel, so K is copied unchanged.
		WritableRaster cmyk = ycck.createCompatibleWritableRaster();
		int w = ycck.getWidth();
		int[] row = new int[w * 4];
		for (int y = 0; y < ycck.getHeight(); y++) {
			ycck.getPixels(ycck.getMinX(), ycck.getMinY() + y, w, 1, row);
			for (int x = 0; x < w * 4; x += 4) {
				// YCbCr to RGB with the JFIF coefficients, then each channel inverted into C, M
				// and Y: a pixel (255, 128, 128, k) is RGB white and becomes (0, 0, 0, k).
				double lum = row[x];
				double cb = row[x + 1] - 128;
				double cr = row[x + 2] - 128;
				row[x] = clamp(255 - (lum + 1.402 * cr));
				row[x + 1] = clamp(255 - (lum - 0.344136 * cb - 0.714136 * cr));
				row[x + 2] = clamp(255 - (lum + 1.772 * cb));
			}
			cmyk.setPixels(0, y, w, 1, row);
		}
		return cmyk;
	}

	private static int clamp(double v) {
		// Rounds and then clamps to 0..255.
		return (int) Math.min(Math.max(Math.round(v), 0), 255);
	}
}
