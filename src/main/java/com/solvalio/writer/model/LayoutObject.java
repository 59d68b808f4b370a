/*
 * Holds one object of the output file: its content, its number (the source number until
 * setNumber), the users that reach it, and the bytes written for it. The factory creates these
 * objects and the collectors call addUser as they walk. The layout then reads isUsedBy and
 * getPages to place each object, and setNumber gives the final number and a Ref that remapping
 * puts into other objects. getLength and write share one cached byte array, so both must come
 * after numbering and remapping.
 */
package com.solvalio.writer.model;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.support.PdfOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.BitSet;

/**
 * An indirect object of the linearized file. Until setNumber it carries its number in the source
 * document. It records what uses it: the pages (by index) and the kinds of document-level entries
 * it is reached from, which decide the part of the file it goes to. Two objects are equal only if
 * they are the same instance, so the number may change while it is held in a set.
 */
public class LayoutObject {
	/** Reached from a catalog entry needed to open the document, or from the trailer's Encrypt. */
	public static final int OPEN = 1;
	/** Reached from the outlines. */
	public static final int OUTLINES = 2;
	/** Reached from another catalog or trailer entry, or from a thumbnail. */
	public static final int OTHER = 4;
	/** The document catalog itself. */
	public static final int ROOT = 8;

	private ObjectContent content;
	private ObjectFactory factory;
	private int number;
	private PdfRef reference;
	private boolean plain;
	/**
	 * The serialized object, which stays null until the first getLength or write.
	 */
	private byte[] data;
	/**
	 * A bit set of OPEN, OUTLINES, OTHER and ROOT. Flags are only ever added, never cleared.
	 */
	private int users;
	/**
	 * Bit i set means page index i uses the object. The page collector counts these bits to tell
	 * private objects from shared ones.
	 */
	private BitSet pages = new BitSet();

	public LayoutObject(int number, ObjectContent content, ObjectFactory factory) {
		this.number = number;
		this.content = content;
		this.factory = factory;
	}

	public ObjectContent getContent() {
		return content;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
		// Makes a fresh Ref on each call. Ref reads the number when it is built, so numbering
		// again gives a reference that carries the new number.
		reference = new Ref(this);
	}

	/**
	 * The reference under the new number, or null before numbering.
	 */
	public PdfRef getReference() {
		return reference;
	}

	public ObjectFactory getFactory() {
		return factory;
	}

	/**
	 * The object is written without encryption, as the encryption dictionary is.
	 */
	void setPlain() {
		plain = true;
	}

	/**
	 * Records a user: any of OPEN, OUTLINES, OTHER and ROOT, and the page index unless negative.
	 */
	public void addUser(int flags, int page) {
		// OR-ing lets several walks mark the same object. For example, users 1 and then 4 leaves
		// 5, so isUsedBy(OPEN) and isUsedBy(OTHER) both hold.
		users |= flags;
		if (page >= 0)
			pages.set(page);
	}

	/**
	 * Takes over the users of an object held inside this one.
	 */
	public void addUsers(LayoutObject held) {
		users |= held.users;
		// Merges the page indices, e.g. {0} and {2,3} give {0,2,3}.
		pages.or(held.pages);
	}

	public boolean isUsedBy(int flags) {
		// True when any one of the given flags is set, not only when all of them are.
		return (users & flags) != 0;
	}

	/**
	 * The indices of the pages that use the object.
	 */
	public BitSet getPages() {
		return pages;
	}

	public long getLength() throws IOException, PDFException {
		return bytes().length;
	}

	/**
	 * Writes "n 0 obj", the content and "endobj"; the bytes are made once, after numbering and
	 * remapping, so every later length and write agree.
	 */
	public void write(PdfOutputStream os) throws IOException, PDFException {
		os.write(bytes());
	}

	private byte[] bytes() throws IOException, PDFException {
		if (data == null) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			PdfOutputStream os = new PdfOutputStream(buffer);
			os.writeString(number + " 0 obj\n");
			// The plain flag swaps the encryption context for null. The object number is passed
			// along because PDF encryption derives a key for each object from its number, so the
			// number must be final before the bytes are made.
			content.getObject().writeTo(os, plain ? null : factory.getEncryption(), number, 0);
			os.writeString("\nendobj\n");
			data = buffer.toByteArray();
		}
		return data;
	}

	/**
	 * A reference under the new number; it resolves to the object's content.
	 */
	private static class Ref extends PdfRef {
		private LayoutObject target;

		Ref(LayoutObject target) {
			// No source document is given. resolve is overridden below instead, so the reference
			// leads straight to the layout object's content.
			super(null, target.number, 0);
			this.target = target;
		}

		@Override
		public PdfObject resolve() throws PDFException {
			return target.content.getObject().resolve();
		}

		@Override
		public boolean isCached() {
			// Reports the target as already at hand, since resolve needs no lookup.
			return true;
		}

		@Override
		public int hashCode() {
			// Equal Refs share one target and so one number, which keeps hashCode in step with
			// equals.
			return target.number;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Ref && ((Ref) o).target == target;
		}
	}
}
