package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.pdf.security.CryptContext;
import com.solvalio.pdf.parser.XrefParser;
import com.solvalio.xml.RenderState;
import com.solvalio.util.Diagnostics;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Set;

/**
 * Represents a PDF reference object. In PDF the reference to an indirect object
 * is a tuple <i>object number</i>, <i>generation number</i>, as integers, with
 * the keyword R appended after the generation number. For example, Object
 * number 15 and generation 0 will used as reference : 15 0 R
 */
public class PdfRef extends PdfDocument {
	/**
	 * The object number of the reference
	 */
	private int objectNumber;
	/**
	 * The generation number of the reference
	 */
	private int generation;
	
	/**
	 * Reference to the Xref table
	 */
	private XrefParser xref;

	/**
	 * PdfRef constructor
	 * 
	 * @param xref	XrefParser
	 * @param objectNumber
	 *            Object number
	 * @param generation
	 *            Generation number
	 */
	public PdfRef(XrefParser xref, int objectNumber, int generation) {

		this.objectNumber = objectNumber;
		this.generation = generation;
		this.xref = xref;

	}

	/**
	 * 
	 * @return the object that this reference is pointing to
	 * @throws PDFException 
	 */
	@Override
	public PdfObject resolve() throws PDFException {
		// The target is resolved again, so a chain of references ends at a non-reference value, or
		// at null if missing.
		PdfObject obj = xref.getObject(this);

		return obj == null ? null : obj.resolve();
	}

	public PdfObject resolveLoaded() throws PDFException {
		PdfObject obj = xref.getObjectNoEncrypt(this);

		Object resolveLoadedObject = obj == null ? null : obj.resolve();
		return  (PdfObject) resolveLoadedObject;
	}
	
	public PdfObject resolveNew() throws PDFException {
		PdfObject obj = xref.getObjectRaw(this);

		return obj == null ? null : obj.resolve();
	}
	
	public boolean isCached() {
		return xref.containsKey(this);
	}

	/**
	 * 
	 * @return reference to the object
	 */
	@Override
	public String toString() {
		return objectNumber + " " + generation + " " + "R";
	}

	@Override
	public int intValue() {
		// A PDFException is reported and the method falls back to 0.
		try {
			PdfObject obj = resolve();
			return obj == null ? 0 : obj.intValue();
		} catch (PDFException pe) {
			Diagnostics.report(pe);
		}

		return 0;
	}

	@Override
	public double doubleValue() {
		try {
			PdfObject obj = resolve();
			return obj == null ? 0 : obj.doubleValue();
		} catch (PDFException pe) {
			Diagnostics.report(pe);
		}

		return 0;
	}

	@Override
	public void writeTo(PdfOutputStream os, CryptContext cryptContext,
			int objectNumber, int generation) throws IOException {
		// Writes this reference's own number and generation; the parameters belong to the
		// containing object and are ignored.
		os.writeString(this.objectNumber + " " + this.generation + " " + "R");
	}

	@Override
	public void write(PdfWriter pw) {
		pw.writeString(objectNumber + " " + generation + " " + "R");
	}

	/**
	 * The object this reference points to (resolve()).
	 */
	public PdfObject getObject() throws PDFException {
		return resolve();
	}

	/**
	 * The object table this reference belongs to (getXref()).
	 */
	public XrefParser getStore() {
		return getXref();
	}

	/**
	 * Return the XREF parser
	 * 
	 * @return 	Xref Parser
	 */
	@Override
	public XrefParser getXref() {
		return xref;
	}

	@Override
	public PdfRef asRef() {
		return this;
	}

	public static PdfRef create(PdfDocument doc, PdfObject value) throws PDFException {
		XrefParser xref = doc.getXref();
		// With no xref, the value is wrapped in a DetachedRef and not registered.
		if (xref == null)
			return new DetachedRef(value);
		
		if (value instanceof PdfDocument)
			return createFrom(xref, (PdfDocument) value);

		return xref.addObjectWithRefs(value);
	}

	/**
	 * Create a PdfRef bound to a xref parser
	 * 
	 * @param xref
	 *            Xref Parser
	 * @param doc
	 *            document
	 * @return PdfRef
	 * @throws PDFException
	 */
	private static PdfRef createFrom(XrefParser xref, PdfDocument doc) throws PDFException {
		// An object from another xref is registered as a new object in this one.
		if (doc.getXref() != xref) {
			return xref.addObjectWithRefs(doc);
		}
		
		// An object that already has a reference reuses it instead of being added twice.
		if (doc.cachedRef() instanceof PdfRef) {
			return (PdfRef) doc.cachedRef();
		}

		// A copy is registered instead of the caller's instance, which may still belong to a
		// parent.
		if (doc instanceof DirectValue)
			doc = (PdfDocument) ((DirectValue) doc).copy();
		
		return xref.addObjectWithRefs(doc);
	}

	/**
	 * Return the hash code of this key for the PDF Objects cache
	 */
	@Override
	public int hashCode() {
		// Uses the same three parts as equals. Note that isEqualTo ignores xref.
		return objectNumber ^ generation ^ xref.hashCode();
	}

	/**
	 * Check if the generation and object number are the same, plus same xref
	 * parser
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof PdfRef) {
			PdfRef p = (PdfRef) o;
			if (p.objectNumber == objectNumber && p.generation == generation
					&& p.xref == xref)
				return true;
		}
		return false;
	}

	/**
	 * Set the data to the current instance.
	 */
	@Override
	public void set(PdfObject value) {
		xref.setObject(this, value);
	}

	public void setTarget(DirectValue obj) throws PDFException {
		xref.setObjectReference(this, obj);
	}

	public void setXref(XrefParser xref) throws PDFException {
	}
	
	public int getObjectNumber() {
		return objectNumber;
	}

	public int getGeneration() {
		return generation;
	}

	@Override
	public PdfDocument cachedRef() {
		return null;
	}

	@Override
	public boolean isEqualTo(PdfObject obj) {
		if (obj instanceof PdfRef) {
			PdfRef or = (PdfRef) obj;
			if (objectNumber == or.objectNumber && generation == or.generation)
				return true;
		}
		return false;
	}

	@Override
	public PdfDocument copyMapped(Hashtable<PdfObject, PdfRef> map, String key)
			throws PDFException {
		// The mapping is stored before relinking, so a cycle that comes back to this reference
		// gets the same DetachedRef instead of recursing forever. A missing target gives null and
		// is not stored.
		PdfRef mapped = (PdfRef) map.get(this);
		if (mapped == null) {
			PdfObject obj = resolve();
			if (obj != null) {
				if (obj instanceof DirectValue)
					obj = (PdfObject) ((DirectValue) obj).copy();
				
				mapped = new DetachedRef(obj);
				map.put(this, mapped);

				if (obj instanceof DirectValue)
					((DirectValue) obj).relink(map, key);
			}
		}
		return mapped;
	}
	
	@Override
	public PdfDocument copyMapped(Hashtable<PdfObject, PdfRef> map) throws PDFException {
		return copyMapped(map, "");
	}

	@Override
	protected void collectRefs(Set<PdfRef> collected) throws PDFException {
		PdfObject obj = resolve();
		// Only direct targets are descended into; this reference itself is not added to collected.
		if (obj != null && obj instanceof DirectValue)
			((DirectValue) obj).collectRefs(collected);
	}

	@Override
	public RenderState toTreeNode(String key) {
		return null;
	}
}
