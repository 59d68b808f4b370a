/*
 * Plain holder for the result of a full content scan; entries maps each reference to the way its
 * object is read.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfRef;

import java.util.Hashtable;

/**
 * What a scan of the whole content found: the objects, the trailer and the xref positions.
 */
public class XrefLocation {
	public Hashtable<PdfRef, ObjectEntry2> entries = new Hashtable<PdfRef, ObjectEntry2>();
	public int objectCount;
	public PdfDictionary trailer;
	/**
	 * -1 means that no cross reference of this kind was found.
	 */
	public long xrefOffset = -1;
	public long xrefStreamOffset = -1;
}
