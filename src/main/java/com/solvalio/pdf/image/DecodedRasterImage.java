/*
 * Serves a decoded 8-bit gray buffer, one byte per pixel row by row, as a PixelSource through
 * StreamRaster. render always returns the gray as an alpha mask, and when given a painter it also
 * draws the scaled gray image first.
 */
package com.solvalio.pdf.image;

import com.solvalio.n.colorspace.SampleConverter;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.decode.StreamRaster;
import com.solvalio.pdf.paint.PagePainter;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

/**
 * An already decoded 8-bit gray image (a JPEG 2000 soft mask); as a mask its gray is the alpha.
 */
public class DecodedRasterImage extends PdfImage {
	private byte[] data;
	private int width;
	private int height;

	public DecodedRasterImage(byte[] data, int width, int height) {
		this.data = data;
		this.width = width;
		this.height = height;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	/**
	 * Returns the gray values as an alpha mask; with a painter the gray image is also drawn.
	 */
	@Override
	public AlphaMask render(PagePainter painter, Rectangle rect, float scaleX, float scaleY) throws PDFException {
		if (painter != null) {
			PixelSource src = ScaledRaster.create(openDataSource(), rect, scaleX, scaleY);
			// Built at the target size from the scaled source, one row per y.
			BufferedImage gray = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_BYTE_GRAY);
			int[] row = new int[rect.width];
			for (int y = 0; y < rect.height; y++) {
				src.readRow(row, 0);
				gray.getRaster().setPixels(0, y, rect.width, 1, row);
			}
			painter.drawImage(gray, rect.x, rect.y);
		}
		// A fresh source is opened for the mask, since the drawing loop above has already read the
		// rows of the first.
		return new SourceMask(ScaledRaster.create(openDataSource(), rect, scaleX, scaleY), SampleConverter.expansionTables[8], matte);
	}

	@Override
	public PixelSource openDataSource() throws PDFException {
		// Rows of width samples at 8 bits, read in order from the start of the buffer on every
		// call.
		return new StreamRaster(new ByteArrayInputStream(data), width, 8);
	}
}
