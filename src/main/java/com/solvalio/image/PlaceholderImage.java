package com.solvalio.image;

import com.solvalio.render.color.ColorMapper;
import com.solvalio.render.color.ColorSpace;
import com.solvalio.render.color.ColorSpaces;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.image.ColorConverter;
import com.solvalio.pdf.image.PdfImage;
import com.solvalio.pdf.image.PreparedRaster;
import com.solvalio.pdf.image.RasterReader;
import com.solvalio.pdf.graphics.GraphicsContext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * PdfImage backed by an in-memory RGB BufferedImage; it always reports DeviceRGB and no filter.
 */
public class PlaceholderImage extends PdfImage {
	
	private BufferedImage image;

	public PlaceholderImage(BufferedImage image) {
		super(image.getWidth(), image.getHeight(), 8, ColorSpaces.getDeviceRGB());
		this.image = image;
	}

	/**
	 * Positive sizes get a white image with a red border and X. Any zero or negative size gets an
	 * unpainted 16x16 image instead.
	 */
	public static PlaceholderImage createPlaceholder(int width, int height) {

		if (width > 0 && height > 0) {
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			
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
			g.drawLine(0, 0, width, height);
			g.drawLine(0, height, width, 0);
			
			return new PlaceholderImage(image);
		}
		else
			return new PlaceholderImage(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)); //return a 16x16 image
	}
	
	@Override
	public BufferedImage getImage() {
		return image;
	}
	
	@Override
	public String getColorSpaceName() throws PDFException {
		return "DeviceRGB";
	}
	
	@Override
	public String getFilterName() throws PDFException {
		return null;
	}
	
	@Override
	public void draw(GraphicsContext gc) {
		gc.drawImage(image);
	}

	@Override
	public ColorSpace getColorSpace() {
		return ColorSpaces.getDeviceRGB();
	}

	@Override
	public ColorMapper getColorMapper() {
		return ColorSpaces.getDeviceRGB();
	}

	@Override
	public RasterReader getRaster() throws PDFException {
		return new BufferedRaster(image.getRaster());
	}

	@Override
	protected PreparedRaster prepareRaster(GraphicsContext gc, Rectangle destRect, float scaleX,
			float scaleY) throws PDFException {
		// destRect and the scales are ignored; the whole raster is always used.
		return new PreparedRaster(this.getRaster(), imageColorSpace, new ColorConverter(imageColorSpace));
	}

	@Override
	public int getImageType() {
		return 3;
	}

}
