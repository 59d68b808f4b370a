/*
 * Interface for PDF images that report their size, colour space, filter and sample layout and can
 * be turned into a BufferedImage; every accessor may throw PDFException.
 */
package com.solvalio.pdf.font;

import com.solvalio.pdf.PDFException;

import java.awt.image.BufferedImage;

/**
 * Common interface for PDF image objects which can be
 * converted into AWT images.
 */
public interface ImageInfo {
	/**
	 * Conversion from PDF image to AWT's BufferedImage
	 * @return	Converted image object
	 * @throws	PDFException in case of any errors
	 */
	public BufferedImage getImage() throws PDFException;

	/**
	 * Width and height of the image in samples.
	 */
	public int getWidth() throws PDFException;
	public int getHeight() throws PDFException;
	
	/**
	 * Colour space and filter are given by name, as strings.
	 */
	public String getColorSpaceName() throws PDFException;
	
	public String getFilterName() throws PDFException;
	
	/**
	 * Together with getComponentCount this gives the bits per pixel, e.g. 8 bits × 3 components =
	 * 24 for 8-bit RGB.
	 */
	public int getBitsPerComponent() throws PDFException;
	
	public int getComponentCount() throws PDFException;
}
