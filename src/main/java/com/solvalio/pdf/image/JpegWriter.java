/*
 * Prepares an image for JpegRgbWriter: images with alpha or a custom type go through
 * ImageConverter first.
 */
package com.solvalio.pdf.image;

import com.solvalio.pdf.imaging.ImageConverter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes any image as JPEG: an image with alpha is first put over white as opaque RGB.
 */
public class JpegWriter {
	public static void write(OutputStream out, BufferedImage image, int dpiX, int dpiY, float quality) throws IOException {
		// Standard types without alpha are written as they are.
		if (image.getColorModel().hasAlpha() || image.getType() == BufferedImage.TYPE_CUSTOM) {
			image = ImageConverter.convert(image);
		}
		JpegRgbWriter.write(out, image, dpiX, dpiY, quality);
	}
}
