/*
 * Runs the library end to end on one file. It loads the document, reads the page count and info
 * fields, renders the first page to PNG and writes a full copy. It closes the document last, since
 * every call before close works on the open document.
 */
package com.solvalio.example;

import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.DocumentInfo;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Opens the PDF file given on the command line, prints its page count and document info, renders
 * page 1 to page1.png and saves a copy as copy.pdf, both in the working folder.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: Example file.pdf");
			// Exit code 2 signals wrong usage, before any file is touched.
			System.exit(2);
		}
		PdfDocument doc = new PdfDocument(args[0], null);
		DocumentInfo info = doc.getDocumentInfo();
		System.out.println("Pages: " + doc.getPageCount());
		System.out.println("PDF version: " + doc.getSdkVersionString());
		System.out.println("Title: " + info.getTitle());
		System.out.println("Author: " + info.getAuthor());
		System.out.println("Subject: " + info.getSubject());
		System.out.println("Keywords: " + info.getKeywords());
		System.out.println("Creator: " + info.getCreator());
		System.out.println("Producer: " + info.getProducer());
		System.out.println("Created: " + info.getCreationDate());
		System.out.println("Modified: " + info.getModDate());
		// Guards getPageAt(0), which has no page to return in an empty document.
		if (doc.getPageCount() > 0) {
			OutputStream png = new FileOutputStream("page1.png");
			// 96 is the resolution in dots per inch; the stream is closed right after, so
			// page1.png is finished before the copy is written.
			doc.getPageAt(0).savePNG(png, 96);
			png.close();
			System.out.println("Page 1 rendered to page1.png");
		}
		doc.saveFile("copy.pdf");
		System.out.println("Copy saved as copy.pdf");
		doc.close();
	}
}
