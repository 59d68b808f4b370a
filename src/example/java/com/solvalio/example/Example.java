package com.solvalio.example;

import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.parser.XrefParser;
import com.solvalio.pdf.source.FilePDFSource;

import java.util.Enumeration;

/**
 * Opens the PDF file given on the command line and prints its page count and document info.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: Example file.pdf");
			System.exit(2);
		}
		XrefParser parser = new XrefParser(new FilePDFSource(args[0]), null);
		PdfDictionary trailer = parser.getTrailer();
		PdfDictionary catalog = (PdfDictionary) trailer.getResolved("Root");
		PdfDictionary pages = (PdfDictionary) catalog.getResolved("Pages");
		System.out.println("PDF version: " + parser.getMajorVersion() + "." + parser.getMinorVersion());
		System.out.println("Pages: " + pages.getResolved("Count").intValue());
		PdfObject info = trailer.getResolved("Info");
		if (info instanceof PdfDictionary) {
			PdfDictionary dict = (PdfDictionary) info;
			for (Enumeration<String> keys = dict.keys(); keys.hasMoreElements();) {
				String key = keys.nextElement();
				System.out.println(key + ": " + dict.getResolved(key).asString());
			}
		}
	}
}
