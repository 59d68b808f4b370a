/*
 * Tracks where a container sits: parent links run from nested containers up to the top container,
 * and from there to its reference. getXref, cachedRef and markModified all walk this chain. A deep
 * walk over the places that hold references is offered both as DeepIterator and as Cursor, each
 * adapted from the other. collectRefs uses the shallow iterator to gather every reachable
 * reference.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.parser.XrefParser;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * A container value: a dictionary, array or stream. Its parent is the container that holds it,
 * or the reference under which it is stored as an indirect object.
 */
public abstract class DirectValue extends PdfDocument {
	/**
	 * Either the containing DirectValue or the PdfRef the value is stored under; null while the
	 * value is attached nowhere.
	 */
	protected PdfDocument parent;

	/**
	 * Iterates over the values held by a container.
	 */
	public interface PdfCollectionIterator extends Iterator<PdfObject> {
	}

	/**
	 * A place inside a container that holds a reference.
	 */
	public interface EntryAccess {
		PdfRef getValue();

		void setValue(PdfRef val);

		void clear();
	}

	/**
	 * Walks the places that hold references, nested containers included.
	 */
	public interface DeepIterator {
		boolean hasNext();

		EntryAccess next();
	}

	/**
	 * A place inside a container that holds a reference.
	 */
	public interface RefSlot {
		PdfRef get();

		void set(PdfRef ref);

		void clear();
	}

	/**
	 * Walks the places that hold references, nested containers included.
	 */
	public interface Cursor {
		boolean hasNext();

		RefSlot next();
	}

	public void setParent(PdfDocument parent) {
		this.parent = parent;
	}

	public void setDocument(PdfDocument parent) {
		setParent(parent);
	}

	public void resolve(PdfDocument parent) {
		setParent(parent);
	}

	public PdfDocument getParent() {
		return parent;
	}

	public void setRef(PdfRef ref) {
		setParent(ref);
	}

	public void setReference(PdfRef ref) {
		setParent(ref);
	}

	public PdfRef getRef() {
		return getReference();
	}

	@Override
	public XrefParser getXref() {
		// Asks the parent, so a nested array finds the table through each container above it, up
		// to the reference.
		return parent == null ? null : parent.getXref();
	}

	@Override
	public PdfDocument cachedRef() {
		// Only a value held directly by a reference gets one; a dictionary nested in another
		// returns null even when the outer one is indirect.
		return parent instanceof PdfRef ? parent : null;
	}

	/**
	 * Records a change: the indirect object that holds this value is stored again in its
	 * document, which marks the document modified.
	 */
	public void markModified() {
		// A change deep inside is recorded on the top container: an array inside a dictionary
		// stored as 12 0 R makes the dictionary be set again under that reference. A top with no
		// reference parent, or one whose reference has no table such as a DetachedRef, records
		// nothing.
		DirectValue top = this;
		while (top.parent instanceof DirectValue)
			top = (DirectValue) top.parent;
		if (top.parent instanceof PdfRef) {
			PdfRef ref = (PdfRef) top.parent;
			if (ref.getXref() != null)
				ref.getXref().setObject(ref, top);
		}
	}

	public void markDirty() {
		markModified();
	}

	public void updateState() {
		markModified();
	}

	/**
	 * A shallow copy with no parent.
	 */
	public PdfObject copy() {
		return duplicate();
	}

	public PdfObject duplicate() {
		return copy();
	}

	/**
	 * A copy in which nested direct values are copied too; references are shared.
	 */
	public DirectValue copyDeep() {
		return resolvedCopy();
	}

	public DirectValue resolvedCopy() {
		return copyDeep();
	}

	public DirectValue deepCopy() {
		return copyDeep();
	}

	public void relink(Hashtable<PdfObject, PdfRef> map, String key) throws PDFException {
		replaceRefsWithKey(map, key);
	}

	public void replaceRefsWithKey(Hashtable<PdfObject, PdfRef> map, String key) throws PDFException {
		relink(map, key);
	}

	public void relink(Hashtable<PdfObject, PdfRef> map) throws PDFException {
		replaceRefs(map);
	}

	public void replaceRefs(Hashtable<PdfObject, PdfRef> map) throws PDFException {
		relink(map);
	}

	/**
	 * Compares the contents; visited holds the references already compared, which stops cycles.
	 */
	public boolean isEqualTo(PdfObject obj, Set<PdfObject> visited) throws PDFException {
		return deepEquals(obj, visited);
	}

	public boolean deepEquals(PdfObject obj, Set<PdfObject> visited) throws PDFException {
		return isEqualTo(obj, visited);
	}

	/**
	 * Whether the given value, resolved, is this very object.
	 */
	public boolean sameAs(PdfObject obj) throws PDFException {
		// Compares identity after resolving: a reference to this value gives true, while an equal
		// copy or null gives false.
		return obj != null && obj.resolve() == this;
	}

	public abstract PdfCollectionIterator iterator();

	public DeepIterator deepIterator() {
		// Each RefSlot from cursor() is wrapped as an EntryAccess, with get, set and clear passed
		// through.
		final Cursor cursor = cursor();
		return new DeepIterator() {
			public boolean hasNext() {
				return cursor.hasNext();
			}

			public EntryAccess next() {
				final RefSlot slot = cursor.next();
				return new EntryAccess() {
					public PdfRef getValue() {
						return slot.get();
					}

					public void setValue(PdfRef val) {
						slot.set(val);
					}

					public void clear() {
						slot.clear();
					}
				};
			}
		};
	}

	public Cursor cursor() {
		// Each EntryAccess from deepIterator() is presented as a RefSlot.
		final DeepIterator it = deepIterator();
		return new Cursor() {
			public boolean hasNext() {
				return it.hasNext();
			}

			public RefSlot next() {
				final EntryAccess entry = it.next();
				return new RefSlot() {
					public PdfRef get() {
						return entry.getValue();
					}

					public void set(PdfRef ref) {
						entry.setValue(ref);
					}

					public void clear() {
						entry.clear();
					}
				};
			}
		};
	}

	@Override
	protected void collectRefs(Set<PdfRef> collected) throws PDFException {
		// Only the first sighting of a reference descends into it, so shared or cyclic references
		// are walked once. Nested containers are always descended but never added, since the set
		// holds references only.
		PdfCollectionIterator it = iterator();
		while (it.hasNext()) {
			PdfObject obj = it.next();
			if (obj instanceof PdfRef) {
				if (collected.add((PdfRef) obj))
					((PdfRef) obj).collectRefs(collected);
			} else if (obj instanceof DirectValue) {
				((DirectValue) obj).collectRefs(collected);
			}
		}
	}
}
