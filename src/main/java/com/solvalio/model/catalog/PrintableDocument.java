/*
 * Adapts a document to java.awt.print so a printer job can drive it: each page index and format
 * goes straight to PdfDocument.print, whose result tells the job whether that page exists.
 */
package com.solvalio.model.catalog;

import com.solvalio.document.PdfDocument;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

/**
 * Prints the pages of a document, each onto one sheet of the given format.
 */
public class PrintableDocument implements Printable {
	private PdfDocument document;

	public PrintableDocument(PdfDocument document) {
		this.document = document;
	}

	public int print(Graphics g, PageFormat format, int pageIndex) throws PrinterException {
		return document.print(g, format, pageIndex);
	}
}
