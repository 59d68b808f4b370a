/*
 * Base for renderers that move rows from a PixelSource, with an optional AlphaMask, into a
 * PagePainter; subclasses implement drawImage, and unmatte is their shared step for applying
 * per-pixel alpha to a row of ARGB pixels.
 */
package com.solvalio.pdf.image;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.paint.PagePainter;

import java.awt.Rectangle;

/**
 * Draws the rows of an image source, with an optional alpha mask, into a painter.
 */
public abstract class BaseImageRenderer {
	/**
	 * Draws imageRect.height rows of imageRect.width pixels from src at imageRect's position.
	 */
	public abstract void drawImage(PagePainter painter, Rectangle imageRect, PixelSource src, AlphaMask alpha) throws PDFException;

	/**
	 * Sets the alpha of ARGB pixels and removes the matte colour they were premultiplied with:
	 * c = (c - m) / alpha + m.
	 */
	protected void unmatte(int[] argb, int offset, int[] alpha, int[] mattes) {
		for (int i = 0; i < alpha.length; i++) {
			int p = argb[offset + i];
			float a = alpha[i] / 255f;
			// Only partial alpha is unmatted; fully transparent and fully opaque pixels keep their
			// colour.
			if (a > 0 && a < 1) {
				int rgb = 0;
				for (int c = 0; c < 3; c++) {
					int shift = 16 - 8 * c;
					// A matte with fewer than three entries reuses its last one, so a single gray
					// value serves every channel.
					int m = mattes[Math.min(c, mattes.length - 1)];
					float v = (((p >> shift) & 0xFF) - m) / a + m;
					// Clamped to 0..255: channel 100 with matte 255 and alpha 0.5 gives (100 -
					// 255) / 0.5 + 255 = -55, written as 0.
					rgb |= Math.round(Math.min(Math.max(v, 0), 255)) << shift;
				}
				p = rgb;
			}
			// The pixel's own alpha byte is always replaced by the mask's.
			argb[offset + i] = (p & 0xFFFFFF) | alpha[i] << 24;
		}
	}
}
