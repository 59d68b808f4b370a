/*
 * Holds a PDF image stream together with its pixel size and placement resolution, so callers can
 * work out its size on the page. Instances come from fromFile, which hands reading and stream
 * building to ImageData.
 */
package com.solvalio.pdf.support;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfStream;

import java.io.File;
import java.io.IOException;

/**
 * An image XObject made from an image, with its pixel size and the resolution it is placed at.
 */
public class PdfImage extends PdfStream {
	private final int pixelWidth;
	private final int pixelHeight;
	private final int dpiX;
	private final int dpiY;

	/**
	 * Package-private, so only code in this package creates instances; the values are fixed once
	 * set.
	 */
	PdfImage(int pixelWidth, int pixelHeight, int dpiX, int dpiY) {
		this.pixelWidth = pixelWidth;
		this.pixelHeight = pixelHeight;
		this.dpiX = dpiX;
		this.dpiY = dpiY;
	}

	/**
	 * Reads an image file (JPEG, PNG, GIF, TIFF, BMP) with the resolution it gives.
	 * 
	 * @throws PDFException
	 *             when the file is no image that can be read
	 */
	public static PdfImage fromFile(File file) throws IOException, PDFException {
		// The IOException comes from reading the file, the PDFException from content that is not a
		// readable image.
		return ImageData.read(file).createStream();
	}

	public int getPixelWidth() {
		return pixelWidth;
	}

	public int getPixelHeight() {
		return pixelHeight;
	}

	public int getDpiX() {
		return dpiX;
	}

	public int getDpiY() {
		return dpiY;
	}
}
