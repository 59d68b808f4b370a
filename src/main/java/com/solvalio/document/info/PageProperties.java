/*
 * Takes a snapshot of a page's properties when it is constructed. Boxes are copied and counts are
 * read once, so later edits to the page do not show up, and toString gives a one-line summary.
 */
package com.solvalio.document.info;

import com.solvalio.document.Page;
import com.solvalio.pdf.PDFException;

import java.awt.geom.Rectangle2D;

/**
 * A description of a page, taken when it is made: index, size, rotation, boxes and how many
 * annotations it has.
 */
public class PageProperties {
	private final int pageIndex;
	private final double width;
	private final double height;
	private final int rotation;
	private final Rectangle2D mediaBox;
	private final Rectangle2D cropBox;
	private final int annotationCount;

	public PageProperties(Page page) throws PDFException {
		pageIndex = page.getPageIndex();
		width = page.getWidth();
		height = page.getHeight();
		rotation = page.getRotation();
		// Cloned so that later changes to the page's boxes do not alter the snapshot.
		mediaBox = (Rectangle2D) page.getMediaBox().clone();
		cropBox = (Rectangle2D) page.getCropBox().clone();
		// Reading the annotation list can throw PDFException, which stops the construction.
		annotationCount = page.getAnnotationList().size();
	}

	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * Media box width, in points.
	 */
	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public int getRotation() {
		return rotation;
	}

	public Rectangle2D getMediaBox() {
		return mediaBox;
	}

	public Rectangle2D getCropBox() {
		return cropBox;
	}

	public int getAnnotationCount() {
		return annotationCount;
	}

	@Override
	public String toString() {
		// pageIndex is zero-based, so index 0 with a 612 x 792 box and three annotations prints
		// "Page 1: 612.0 x 792.0 pt, rotation 0, 3 annotation(s)".
		return "Page " + (pageIndex + 1) + ": " + width + " x " + height + " pt, rotation " + rotation + ", " + annotationCount
				+ " annotation(s)";
	}
}
