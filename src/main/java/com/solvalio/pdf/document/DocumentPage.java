/*
 * Adds text extraction and printing into a given Graphics2D to a page's index, rotation and media
 * box.
 */
package com.solvalio.pdf.document;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PrintSettings;

import java.awt.Graphics2D;
import java.awt.print.PageFormat;

/**
 * A page that belongs to a loaded document: it can give its text and print itself.
 */
public interface DocumentPage extends PdfPage {
	public String getText() throws PDFException;

	public void printPage(Graphics2D g2D, PageFormat pageFormat, PrintSettings printSettings);
}
