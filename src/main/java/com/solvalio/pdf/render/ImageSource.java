/*
 * Describes one placed image: its decoded pixels, the size it is drawn at in points, the page it
 * is on, and details of where it came from.
 */
package com.solvalio.pdf.render;

import com.solvalio.pdf.PDFException;

import java.awt.image.BufferedImage;

/**
 * An image found on a page: its pixels and the size it is drawn at.
 */
public interface ImageSource {
	BufferedImage getImage() throws PDFException;

	int getPixelWidth() throws PDFException;

	int getPixelHeight() throws PDFException;

	String getSourceName() throws PDFException;

	String getSourcePath() throws PDFException;

	int getComponentCount() throws PDFException;

	/**
	 * The java.awt.color.ColorSpace type of the colours.
	 */
	int getColorSpace() throws PDFException;

	/**
	 * The drawn size in points, independent of the pixel count from getPixelWidth.
	 */
	float getWidthPoints();

	float getHeightPoints();

	int getPageIndex();

	/**
	 * Pixels per inch across the drawn width.
	 */
	float getPhysicalWidth() throws PDFException;

	float getPhysicalHeight() throws PDFException;
}
