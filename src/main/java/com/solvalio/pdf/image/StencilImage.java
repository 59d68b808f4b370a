/*
 * One-bit mask image whose raw bytes are read through a fresh StreamRaster each time. render wraps
 * that reader in a ScaledRaster and a SourceMask, with decode as the alpha table. With a painter,
 * it also draws the mask as a black ARGB image.
 */
package com.solvalio.pdf.image;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.decode.StreamRaster;
import com.solvalio.pdf.paint.PagePainter;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

/**
 * A 1-bit mask (stencil or JBIG2 soft mask): decode[bit] is the alpha of a pixel.
 */
public class StencilImage extends PdfImage {
	private byte[] data;
	private int width;
	private int height;
	private int[] decode;

	public StencilImage(byte[] data, int width, int height, int[] decode) {
		// A null buffer becomes empty, so openDataSource always has a stream to read.
		this.data = data == null ? new byte[0] : data;
		this.width = width;
		this.height = height;
		this.decode = decode;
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
	 * Returns the mask at the given scale and part; with a painter it is also drawn, black where
	 * it is opaque.
	 */
	@Override
	public AlphaMask render(PagePainter painter, Rectangle rect, float scaleX, float scaleY) throws PDFException {
		AlphaMask alpha = new SourceMask(ScaledRaster.create(openDataSource(), rect, scaleX, scaleY), decode, matte);
		if (painter != null) {
			painter.drawImage(toImage(alpha, rect, 0), rect.x, rect.y);
			// toImage has consumed every row of the first mask, so a new mask over a fresh source
			// is built for the caller.
			alpha = new SourceMask(ScaledRaster.create(openDataSource(), rect, scaleX, scaleY), decode, matte);
		}
		return alpha;
	}

	/**
	 * An ARGB image of rect's size in the colour rgb, with the mask's alpha.
	 */
	static BufferedImage toImage(AlphaMask alpha, Rectangle rect, int rgb) throws PDFException {
		BufferedImage image = new BufferedImage(rect.width, rect.height,
				BufferedImage.TYPE_INT_ARGB);
		int[] row = new int[rect.width];
		for (int y = 0; y < rect.height; y++) {
			// No source row is passed, so the mask must take its alpha from its own source, as
			// SourceMask does; each call advances it by one row.
			alpha.readAlpha(null, 0, row, 0);
			for (int x = 0; x < row.length; x++) {
				// Alpha goes into the top byte: with rgb 0 and alpha 255 the pixel is opaque
				// black.
				row[x] = row[x] << 24 | (rgb & 0xFFFFFF);
			}
			image.setRGB(0, y, rect.width, 1, row, 0, rect.width);
		}
		return image;
	}

	@Override
	public PixelSource openDataSource() throws PDFException {
		// A new stream starts at the first byte, so each source begins at the top row.
		return new StreamRaster(new ByteArrayInputStream(data), width, 1);
	}
}
