/*
 * Wraps a ready BufferedImage as a RasterImage: create paints a white picture with a red frame and
 * diagonals, and the other methods report the wrapped pixels directly instead of decoding a
 * stream.
 */
package com.solvalio.render.image;

import com.solvalio.graphics.colorspace.DeviceRgbColorSpace;
import com.solvalio.pdf.image.BufferedRaster;
import com.solvalio.pdf.image.PixelSource;
import com.solvalio.pdf.image.RasterImage;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * The image shown for an image that cannot be decoded, backed by an in-memory RGB BufferedImage;
 * it always reports DeviceRGB and no filter.
 */
public class BlankImage extends RasterImage {
	
	/**
	 * Set once by the constructor and returned as is by getBufferedImage.
	 */
	private BufferedImage image;

	/**
	 * super must run first and takes the size from the image, so the image must be non-null.
	 */
	public BlankImage(BufferedImage image) {
		super(image.getWidth(), image.getHeight());
		// Matches getColorSpaceType, which always answers DeviceRGB.
		colorSpace = DeviceRgbColorSpace.getInstance();
		this.image = image;
	}

	/**
	 * Positive sizes get a white image with a red border and X. Any zero or negative size gets an
	 * unpainted 16x16 image instead.
	 */
	public static BlankImage create(int width, int height) {

		// Both sides must be positive because BufferedImage rejects a zero or negative size; the
		// 16x16 fallback keeps its initial zero pixels, so it shows black.
		if (width > 0 && height > 0) {
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			
			// Smooths the diagonal lines.
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			// white background
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);
			
			// render red X and border
			g.setColor(Color.RED);
			g.setStroke(new BasicStroke(4));
			// The 4-pixel stroke is centred on the path, so insetting by 2 puts the outer edge at
			// the image edge: width 100 paints x 0..100.
			g.drawRect(2, 2, width - 4, height - 4);
			// The two lines run corner to corner, forming the X.
			g.drawLine(0, 0, width, height);
			g.drawLine(0, height, width, 0);
			
			return new BlankImage(image);
		}
		else
			return new BlankImage(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)); //return a 16x16 image
	}
	
	@Override
	public BufferedImage getBufferedImage() {
		return image;
	}
	
	@Override
	public String getColorSpaceType() {
		return "DeviceRGB";
	}
	
	@Override
	public String getFilterType() {
		// No filter: the pixels are already in memory.
		return null;
	}

	/**
	 * The 8-bit RGB rows of the image.
	 */
	@Override
	public PixelSource openSource() {
		return new BufferedRaster(image.getRaster());
	}

}
