/*
 * Collects destination names from both places a catalog can hold them. It reads the catalog anew
 * on each call, so the next list reflects any later change to the catalog.
 */
package com.solvalio.catalog;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.support.NameTreeUtil;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The names of the document's named destinations: the catalog's Dests dictionary and the Dests
 * name tree of its Names dictionary.
 */
public class DestinationNameTree {
	private PdfDictionary catalog;

	public DestinationNameTree(PdfDictionary catalog) {
		this.catalog = catalog;
	}

	/**
	 * The destination names, those of the name tree first; an empty list when there are none.
	 */
	public Vector<String> getNames() throws PDFException {
		Vector<String> names = new Vector<String>();
		// A missing Names or Dests entry, or one that is not a dictionary, is skipped rather than
		// treated as an error.
		PdfObject namesDict = catalog.getResolved("Names");
		if (namesDict instanceof PdfDictionary) {
			PdfObject tree = ((PdfDictionary) namesDict).getResolved("Dests");
			if (tree instanceof PdfDictionary)
				NameTreeUtil.collectNames(names, (PdfDictionary) tree);
		}
		// A name found in both places is listed twice; duplicates are not removed.
		PdfObject dests = catalog.getResolved("Dests");
		if (dests instanceof PdfDictionary) {
			for (Enumeration<String> e = ((PdfDictionary) dests).keys(); e.hasMoreElements();)
				names.add(e.nextElement());
		}
		return names;
	}
}
