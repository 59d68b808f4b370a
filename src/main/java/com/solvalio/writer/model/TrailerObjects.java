/*
 * Builds the output trailer from four source entries and lists the objects they reach.
 * getHeadObjects walks Encrypt as OPEN and Info as OTHER, and getRemainingObjects hands back the
 * Info list from that call. remap then points the references in the kept entries at the new
 * numbers.
 */
package com.solvalio.writer.model;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.DirectValue;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;

import java.util.List;
import java.util.Map;

/**
 * The trailer entries the linearized file keeps (Root, Info, ID and Encrypt), in a copy that is
 * remapped to the new numbers.
 */
public class TrailerObjects {
	private static final String[] KEYS = { "Root", "Info", "ID", "Encrypt" };

	private PdfDictionary trailer = new PdfDictionary();
	private RemappableContent content = new RemappableContent(trailer);
	private List<LayoutObject> remaining;

	public TrailerObjects(PdfDictionary source) {
		for (int i = 0; i < KEYS.length; i++) {
			PdfObject value = source.getDirect(KEYS[i]);
			if (value != null)
				trailer.put(KEYS[i], value instanceof DirectValue ? ((DirectValue) value).copyDeep() : value);
		}
	}

	/**
	 * The encryption dictionary, which is written unencrypted. The document information is
	 * walked here too, so its users are known before the pages are sorted.
	 */
	public List<LayoutObject> getHeadObjects(ObjectFactory factory) throws PDFException {
		// remaining stays null until this runs, so getRemainingObjects gives null if it is called
		// first.
		remaining = factory.collect(trailer.getDirect("Info"), LayoutObject.OTHER, -1);
		PdfObject encrypt = trailer.getDirect("Encrypt");
		List<LayoutObject> head = factory.collect(encrypt, LayoutObject.OPEN, -1);
		// Only an Encrypt given as a reference is marked plain. collect has already made that
		// object, so get returns the stored instance.
		if (encrypt instanceof PdfRef && factory.get((PdfRef) encrypt) != null)
			factory.get((PdfRef) encrypt).setPlain();
		return head;
	}

	/**
	 * The document information objects, known after getHeadObjects.
	 */
	public List<LayoutObject> getRemainingObjects(ObjectFactory factory) {
		return remaining;
	}

	public void remap(Map<Integer, LayoutObject> objects) {
		content.remap(objects);
	}

	public PdfDictionary getTrailer() {
		return trailer;
	}
}
