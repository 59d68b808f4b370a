/*
 * A pull-style stream of sample rows shared by the image classes: a caller reads rows in order and
 * sizes each buffer as getWidth() times getComponentCount().
 */
package com.solvalio.pdf.image;

import com.solvalio.pdf.PDFException;

/**
 * Rows of image samples, read from top to bottom: each row holds getWidth() pixels of
 * getComponentCount() ints, each of getBitsPerComponent() bits.
 */
public interface PixelSource {
	/**
	 * Reads the next row into data from offset on. Rows past the end read as 0.
	 */
	void readRow(int[] data, int offset) throws PDFException;

	int getWidth();

	int getComponentCount();

	int getBitsPerComponent();
}
