/*
 * Builds or reads an FDF document on top of XrefParser's object table and writes it back out in
 * FDF syntax. The no-argument constructor starts an empty table whose trailer Root points at a new
 * empty dictionary, while the other constructors parse an existing file or stream. writeFdf emits
 * the header, every entry as an indirect object, the trailer and an end marker, with no
 * cross-reference table.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.source.FilePDFSource;
import com.solvalio.pdf.source.InputStreamPDFSource;
import com.solvalio.pdf.support.PdfOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class FdfDocument extends XrefParser {
	private static final String FDF_HEADER = "%FDF-1.2\n";
	public FdfDocument() {
        entries = new Hashtable<PdfRef, ObjectEntry2>();
		objectCount = 1;
		
		PdfRef root = addObject(new PdfDictionary());
		
		trailer = new PdfDictionary();
		trailer.put("Root", root);
	}
	
	public FdfDocument(File fdfFile) throws IOException, PDFException {
		super(new FilePDFSource(fdfFile), null);
	}
	
	public FdfDocument(InputStream fdfInputStream) throws IOException, PDFException {
		super(new InputStreamPDFSource(fdfInputStream), null);
	}
	
	/**
	 * Writes the FDF header, the new objects and the trailer into a PdfOutputStream.
	 */
	public void writeFdf(PdfOutputStream po) throws IOException, PDFException {
		po.writeString(FDF_HEADER);
		
		// Hashtable keys come in no fixed order, so objects are written in whatever order the
		// table yields, not by object number.
		Enumeration<PdfRef> e = entries.keys();
		
		while (e.hasMoreElements()) {
			PdfRef ref = e.nextElement();
			ObjectEntry2 oe = entries.get(ref);
			// Only entries holding a value can be written; any other entry kind aborts the write
			// midway, after earlier objects were already sent.
			if (oe instanceof ValueEntry) {
				po.writeString(ref.getObjectNumber() + " " + ref.getGeneration() + " obj\n");
				((ValueEntry)oe).getValue().writeTo(po, null, ref.getObjectNumber(), ref.getGeneration());
				po.writeString("\nendobj\n");
			} else {
				throw new PDFException("FDF Store can only handle new objects.");
			}
		}
				
		po.writeString("trailer\n");
		trailer.writeTo(po, null, -1, -1);
		po.writeString("\n%%EOF\n");
		po.flush();
	}

}
