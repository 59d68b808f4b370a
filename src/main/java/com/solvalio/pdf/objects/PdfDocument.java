/*
 * Base of values that can be stored as indirect objects. Subclasses supply getXref and cachedRef,
 * and getDocument, asRef and set derive from them. getReferences starts a fresh set and lets
 * collectRefs fill it; the set also records which references were already visited.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.parser.XrefParser;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * A value that can belong to a document: a reference, or a dictionary, array or stream. It knows
 * the cross reference table it lives in and can be copied into another document with its
 * references mapped.
 */
public abstract class PdfDocument extends PdfObject {

	/**
	 * The cross reference table of the document this value belongs to, or null.
	 */
	public abstract XrefParser getXref();

	@Override
	public XrefParser getDocument() {
		return getXref();
	}

	/**
	 * The reference under which this value is stored as an indirect object, or null.
	 */
	public abstract PdfDocument cachedRef();

	public PdfRef asRef() {
		PdfDocument ref = cachedRef();
		// A cachedRef that is not a PdfRef counts as none.
		return ref instanceof PdfRef ? (PdfRef) ref : null;
	}

	public PdfRef getReference() {
		return asRef();
	}

	/**
	 * Every reference reachable from this value.
	 */
	public Set<PdfRef> getReferences() throws PDFException {
		// A value with no references gives an empty set; each reference appears once, however
		// often it is reached.
		Set<PdfRef> refs = new HashSet<PdfRef>();
		collectRefs(refs);
		return refs;
	}

	protected abstract void collectRefs(Set<PdfRef> collected) throws PDFException;

	/**
	 * Replaces the indirect object this value is stored as.
	 */
	public void set(PdfObject value) throws PDFException {
		PdfRef ref = getReference();
		// A value not stored as an indirect object has no reference, and then nothing changes.
		if (ref != null)
			ref.set(value);
	}

	/**
	 * Copies this value for another document; references are replaced through the map, and
	 * the entry named by key is left out of copied dictionaries.
	 */
	public PdfDocument copyMapped(Hashtable<PdfObject, PdfRef> map, String key) throws PDFException {
		return copyWithKey(map, key);
	}

	public PdfDocument copyWithKey(Hashtable<PdfObject, PdfRef> map, String key) throws PDFException {
		return copyMapped(map, key);
	}

	public PdfDocument copyMapped(Hashtable<PdfObject, PdfRef> map) throws PDFException {
		return copyRefs(map);
	}

	public PdfDocument copyRefs(Hashtable<PdfObject, PdfRef> map) throws PDFException {
		return copyWithKey(map, "");
	}
}
