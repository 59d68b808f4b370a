/*
 * Decodes the whole JPEG 2000 image during construction and keeps its raster, adjusting colour
 * space and sample depth to what the codestream holds; openSource then only wraps that raster.
 */
package com.solvalio.render.image;

import com.solvalio.graphics.colorspace.DeviceCmykColorSpace;
import com.solvalio.graphics.colorspace.DeviceGrayColorSpace;
import com.solvalio.graphics.colorspace.DeviceRgbColorSpace;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.image.BufferedRaster;
import com.solvalio.pdf.image.PixelSource;
import com.solvalio.pdf.image.RasterImage;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * A JPEG 2000 (JPXDecode) image, decoded by an ImageIO "jpeg2000" reader when one is installed.
 * Without ColorSpace, the colours come from the codestream (gray, RGB or CMYK by band count).
 */
public class JpxImageSource extends RasterImage {
	/**
	 * Filled only by the constructor; openSource reads it without decoding again.
	 */
	private Raster raster;

	public JpxImageSource(PdfStream stream, FontLoader context, PdfResources resources) throws PDFException {
		super(stream, context, resources);
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg2000"); //$NON-NLS-1$
		// Fails at construction when no reader is registered, so no image exists without decoded
		// data.
		if (!readers.hasNext()) {
			throw new PDFException("No JPEG 2000 decoder available."); //$NON-NLS-1$
		}
		ImageReader reader = readers.next();
		try {
			reader.setInput(ImageIO.createImageInputStream(stream.openUntilFilter("JPXDecode"))); //$NON-NLS-1$
			BufferedImage image = reader.read(0);
			raster = image.getRaster();
			// Counts colour components only, without any alpha band.
			int bands = image.getColorModel().getNumColorComponents();
			// The colour space is kept only when ColorSpace is present and matches the band count:
			// a DeviceRGB entry with a 1-band codestream becomes DeviceGray. Band counts other
			// than 1 and 4, such as 2 or 3, give DeviceRGB.
			if (stream.getResolved("ColorSpace") == null || colorSpace.getComponentCount() != bands) { //$NON-NLS-1$
				colorSpace = bands == 1 ? DeviceGrayColorSpace.getInstance() : bands == 4 ? DeviceCmykColorSpace.getInstance()
						: DeviceRgbColorSpace.getInstance();
			}
			// Depth of the first component, capped at 16: an 8-bit codestream gives 8, a 32-bit
			// one 16.
			bitsPerComponent = Math.min(image.getColorModel().getComponentSize(0), 16);
		} catch (IOException e) {
			throw new PDFException("Error decoding JPEG 2000 image.", e); //$NON-NLS-1$
		} finally {
			// dispose runs on success and on failure alike.
			reader.dispose();
		}
	}

	@Override
	public PixelSource openSource() {
		return new BufferedRaster(raster, colorSpace.getComponentCount(), bitsPerComponent);
	}
}
