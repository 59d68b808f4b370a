/*
 * Gives the index, rotation and media box of a page to code that targets pages.
 */
package com.solvalio.pdf.document;

import java.awt.geom.Rectangle2D;

/**
 * A page of a document, as destinations and actions see it.
 */
public interface PdfPage {
	public int getPageIndex();

	/**
	 * The page rotation in degrees.
	 */
	public int getRotation();

	public Rectangle2D getMediaBox();
}
