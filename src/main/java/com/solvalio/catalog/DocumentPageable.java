/*
 * Adapts a document to the Java print API. The job asks for the page count and a format and
 * painter for each page, and every page is painted by the document's own Printable.
 */
package com.solvalio.catalog;

import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

/**
 * The pages of a document for a print job. Each page is printed by the document itself; with
 * auto-rotation a page wider than tall gets landscape paper.
 */
public class DocumentPageable implements Pageable {
	private PrinterJob job;
	private BaseDocument document;

	public DocumentPageable(PrinterJob job, BaseDocument document) {
		this.job = job;
		this.document = document;
	}

	public int getNumberOfPages() {
		return document.getPageCount();
	}

	public PageFormat getPageFormat(int pageIndex) {
		// defaultPage creates a new format on each call, so setting the orientation here does not
		// affect other pages.
		PageFormat format = job.defaultPage();
		if (document.getPrintSettings() != null && document.getPrintSettings().isAutoRotate()) {
			Rectangle2D box = document.getPage(pageIndex).getMediaBox();
			boolean wide = box.getWidth() > box.getHeight();
			// Any rotation becomes 0 or 90, so -90 and 270 both give 90. A wide page turned a
			// quarter shows tall, so it gets portrait.
			int rotation = (document.getPage(pageIndex).getRotation() % 180 + 180) % 180;
			format.setOrientation(wide != (rotation == 90) ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
		}
		return format;
	}

	public Printable getPrintable(int pageIndex) {
		return document;
	}
}
