package com.solvalio.pdf.image;

import com.solvalio.pdf.PDFException;

/**
 * The alpha (0 transparent to 255 opaque) of the rows of an image, read in step with its samples.
 */
public interface AlphaMask {
	/**
	 * Writes the alpha of the next row to alphaRow from alphaOffset on, one value per pixel.
	 * srcRow holds the image samples of the same row (used by colour key masks).
	 */
	void readAlpha(int[] srcRow, int srcOffset, int[] alphaRow, int alphaOffset) throws PDFException;

	/**
	 * The Matte colour (8-bit components) the image was premultiplied with, or null.
	 */
	int[] getMatte();
}
