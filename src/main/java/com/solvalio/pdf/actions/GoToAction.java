/*
 * Holds a local go-to destination, either a page object or a destination name depending on the
 * constructor. Fit mode, left, top and zoom are set afterwards. getOffset turns the stored top
 * coordinate back into a distance from the visible top edge, taking the page's rotation into
 * account.
 */
package com.solvalio.pdf.actions;

import com.solvalio.pdf.document.PdfPage;

import java.awt.geom.Rectangle2D;

/**
 * Goes to a page of this document, or to a named destination. The fit mode is 1 Fit, 2 FitH,
 * 3 FitV, 4 XYZ. Left and top are page coordinates; -1 means not given.
 */
public class GoToAction extends Action {
	private PdfPage page;
	private String destName;
	private int fitMode;
	private int left = -1;
	private int top = -1;
	private double zoom;

	public GoToAction(PdfPage page) {
		this.page = page;
	}

	public GoToAction(String destName) {
		this.destName = destName;
	}

	public PdfPage getPage() {
		return page;
	}

	public String getDestName() {
		return destName;
	}

	public int getFitMode() {
		return fitMode;
	}

	public void setFitMode(int fitMode) {
		this.fitMode = fitMode;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public double getZoom() {
		return zoom;
	}

	public void setZoom(double zoom) {
		this.zoom = zoom;
	}

	/**
	 * The distance of the top position from the top edge of the rotated page, 0 when no top is
	 * given. It is the inverse of the conversion ActionUtil makes when writing the destination.
	 */
	public int getOffset() {
		// Returns 0 for a named destination, since there is no page to measure against.
		if (top < 0 || page == null)
			return 0;
		Rectangle2D box = page.getMediaBox();
		int rot = page.getRotation();
		// Brings negative rotations into range; for example, -90 becomes 270.
		while (rot < 0)
			rot += 360;
		// Example with a media box from (0,0) to (612,792) and top 500: rotation 0 gives 792 - 500
		// = 292, 270 gives 612 - 500 = 112, 180 gives 500 - 0 = 500, and 90 falls through to the
		// last line, giving 500 - 0 = 500.
		if (rot % 360 == 0)
			return (int) (box.getMaxY() - top);
		if (rot % 270 == 0)
			return (int) (box.getMaxX() - top);
		if (rot % 180 == 0)
			return (int) (top - box.getMinY());
		return (int) (top - box.getMinX());
	}

	@Override
	public String getTypeName() {
		return "GoTo";
	}
}
