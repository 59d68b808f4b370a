/*
 * Exposes a raster image through ImageSource. Pixel data, pixel size, source and colour details
 * are forwarded to the image, while the page index and drawn size in points are fixed at
 * construction. The physical size methods divide pixels by the drawn size in inches to give pixels
 * per inch.
 */
package com.solvalio.pdf.font.cache;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.image.RasterImage;
import com.solvalio.pdf.render.ImageSource;

import java.awt.image.BufferedImage;

public class RasterImageSource implements ImageSource {

	private RasterImage image;
	private int pageIndex;
	private float widthPoints;
	private float heightPoints;

	public RasterImageSource(FontLoader fontLoader, RasterImage image, int pageIndex, float widthPoints, float heightPoints) {
		this.image = image;
		this.pageIndex = pageIndex;
		this.widthPoints = widthPoints;
		this.heightPoints = heightPoints;
	}

	@Override
	public BufferedImage getImage () throws PDFException {
		return image.getBufferedImage();
	}

	@Override
	public int getPixelWidth() throws PDFException {
		return image.getWidth();
	}

	@Override
	public int getPixelHeight() throws PDFException {
		return image.getHeight();
	}

	@Override
	public String getSourceName() throws PDFException {
		return image.getSourceName();
	}

	@Override
	public String getSourcePath() throws PDFException {
		return image.getSourcePath();
	}

	@Override
	public int getComponentCount() throws PDFException {
		return image.getComponentCount();
	}

	@Override
	public int getColorSpace() throws PDFException {
		return image.getColorSpace();
	}

	@Override
	public float getWidthPoints() {
		return widthPoints;
	}

	@Override
	public float getHeightPoints() {
		return heightPoints;
	}

	@Override
	public int getPageIndex() {
		return pageIndex;
	}

	@Override
	public float getPhysicalWidth() throws PDFException {
		// 72 points make an inch, so 300 pixels drawn over 144 points give 150. A drawn width of
		// zero gives float infinity rather than an exception.
		return (float)getPixelWidth() / (widthPoints / 72f);
	}

	@Override
	public float getPhysicalHeight() throws PDFException {
		// Same as the width: 200 pixels over 72 points give 200.
		return (float)getPixelHeight() / (heightPoints / 72f);
	}

}
