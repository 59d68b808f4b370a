/*
 * Models an ordered PDF array, backed by a Vector, that is written as space-separated values
 * inside square brackets. The mutators add, insert, set, remove2 and truncate keep the parent
 * links of direct-value elements in step and call markDirty. The reference helpers delegate to
 * PdfRef.create. PdfRef.create binds a new object to this array's xref, or wraps it in a
 * DetachedRef when there is no xref. copyMapped copies the array shallowly and then relinks its
 * elements through a shared map, while ArrayCursor walks every reference slot, including those
 * inside nested direct values.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.support.ObjectTypeException;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.pdf.security.CryptContext;
import com.solvalio.xml.RenderState;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Represents an array object.
 */
public class PdfArray extends DirectValue {
	/**
	 * Contains object set to array
	 */
	private Vector<PdfObject> elements = new Vector<PdfObject>();

	/**
	 * Appends at the end and makes this array the parent of a direct value.
	 */
	public void add(PdfObject val) {
		elements.addElement(val);
		if (val instanceof DirectValue) {
			((DirectValue) val).setParent(this);
		}
		markDirty();
	}

	/**
	 * Turns val into a reference through PdfRef.create and appends that reference, so the array
	 * holds an indirect link instead of val itself.
	 */
	public PdfRef addRef(PdfObject val) throws PDFException {
		PdfRef ref = PdfRef.create(this, val);
		add(ref);
		return ref;
	}

	/**
	 * Overwrites the slot at index through set, which grows the array if needed. insertRefAt
	 * instead shifts later elements to the right.
	 */
	public PdfRef insertRef(int index, PdfObject val) throws PDFException {
		PdfRef ref = PdfRef.create(this, val);
		set(index, ref);
		return ref;
	}

	public PdfRef insertRefAt(PdfObject val, int index) throws PDFException {
		PdfRef ref = PdfRef.create(this, val);
		insert(ref, index);
		return ref;
	}

	/**
	 * Shifts the elements at index and above one place to the right. Vector throws unless index is
	 * within 0..size().
	 */
	public void insert(PdfObject val, int index) {
		elements.insertElementAt(val, index);
		if (val instanceof DirectValue) {
			((DirectValue) val).setParent(this);
		}
		markDirty();
	}

	public int size() {
		return elements.size();
	}
	
	public PdfObject get(int index) {
		return (PdfObject) elements.get(index);
	}
	
	public PdfObject getResolved(int index) throws PDFException {
		return ((PdfObject) elements.elementAt(index)).resolve();
	}

	/**
	 * Resolves the element first, so a reference yields its target. A missing target or a
	 * NullObject gives null, and any other type mismatch throws ObjectTypeException.
	 */
	public <T> T getAs(int index, Class<T> c) throws PDFException, ObjectTypeException {
		PdfObject pdfObj = ((PdfObject) elements.elementAt(index)).resolve();
		if (pdfObj == null || pdfObj instanceof NullObject)
			return null;
		else if (c.isInstance(pdfObj))
			return c.cast(pdfObj);
		else
			throw new ObjectTypeException();
	}

	/**
	 * this method allow to sets the array element at index. If the index is 
	 * greater than array's size, the array attempts to enlarge itself
	 * @param index
	 * @param obj - object to be added to array
	 */
	public void set(int index, PdfObject obj) {
		// Growing pads the gap with Java nulls. For example, set(5, x) on a two-element array
		// leaves indices 2 to 4 null.
		if (elements.size() <= index)
			elements.setSize(index + 1);
		elements.set(index, obj);
		if (obj instanceof DirectValue) {
			((DirectValue) obj).setParent(this);
		}
		markDirty();
	}
	
	
	/**
	 * Remove the object from vector
	 * @param index - index to be removed
	 * @return the removed object
	 */
	public PdfObject remove2(int index) {
		// The removed direct value loses its parent link, so it no longer points back at this
		// array.
		PdfObject obj = (PdfObject) elements.remove(index);
		if (obj instanceof DirectValue) {
			((DirectValue)obj).setParent( (PdfDocument)null );
		}
		markDirty();
		return obj;
	}
	
	

	@Override
	public void writeTo(PdfOutputStream os, CryptContext cryptContext, int objNum, int genNum) throws IOException, PDFException {

		os.write('[');
		for (int i=0; i<elements.size(); i++) {
			PdfObject obj = (PdfObject) elements.get(i);
			if (i > 0) {
				// Before element i, a newline replaces the space when (i + 1) is a multiple of 16,
				// that is, before indices 15, 31 and so on.
				if ((i + 1) % 16 == 0)
					os.write('\n');
				else
					os.write(' ');
			}
			// A null slot left by set padding writes nothing, but its separator is still written.
			if (obj != null)
				obj.writeTo(os, cryptContext, objNum, genNum);
			
		}
		os.write(']');
	}

	@Override
	public void encrypt(CryptContext cryptContext, int objectNumber,
			int generation) throws PDFException {

		// Passes the owning object's number and generation down to every element.
		for (int i = 0; i < elements.size(); i++) {
			PdfObject obj = (PdfObject) elements.get(i);
			obj.encrypt(cryptContext, objectNumber, generation);
		}
	}

	@Override
	public PdfObject copy() {
		PdfArray copied = new PdfArray();
		copied.parent = null;
		// Shallow copy: the new vector holds the same element objects, and they are not
		// re-parented to the copy.
		copied.elements = new Vector<PdfObject>(elements);
		
		return copied;
	}

	@Override
	public PdfDocument copyMapped(Hashtable<PdfObject, PdfRef> map, String acroField) throws PDFException {
		// The acroField argument is ignored, so arrays relink the same way whatever field is
		// given.
		return copyMapped(map);
	}
	
	@Override
	public PdfDocument copyMapped(Hashtable<PdfObject, PdfRef> map) throws PDFException {
		PdfArray copy = (PdfArray) copy();
		copy.relink(map);
		return copy;
	}
	
	@Override
	public void relink(Hashtable<PdfObject, PdfRef> map, String acroField) throws PDFException {
		relink(map);
	}

	@Override
	public void relink(Hashtable<PdfObject, PdfRef> map) throws PDFException {
		// Swaps in a fresh vector before editing, so any other holder of the old vector sees no
		// replacements.
		elements = new Vector<PdfObject>(elements);

		for (int i = 0; i < elements.size(); i++) {
			PdfObject element = (PdfObject) elements.get(i);
			// Every PdfDocument element, references included, is replaced by its mapped copy.
			// PdfRef.copyMapped reuses an existing map entry or records a new DetachedRef, so a
			// shared target is copied only once.
			if (element instanceof PdfDocument) {
				element = ((PdfDocument) element).copyMapped(map);
				if (element instanceof DirectValue)
					((DirectValue) element).setParent(this);
			}

			elements.set(i, element);
		}
	}

	/**
	 * Compares this object with the given object for equality such that if two
	 * objects refer to objects that are identical, but the references are not
	 * the same, the equality check will be able to detect this situation.
	 * 
	 * @param obj
	 * @param visitedRefs
	 *            - references already compared
	 * @return
	 * @throws PDFException
	 */
	@Override
	public boolean isEqualTo(PdfObject obj, Set<PdfObject> visitedRefs) throws PDFException {
		// Only references on this side are recorded. One already in visitedRefs counts as equal
		// and is skipped, which stops the walk from looping on cyclic structures. The other side
		// is always resolved.
		if (obj instanceof PdfArray) {
			PdfArray oa = (PdfArray) obj;
			if (elements.size() != oa.elements.size())
				return false;
			for (int i = 0; i < elements.size(); i++) {
				PdfObject p1 = (PdfObject) elements.get(i);

				if (p1 instanceof PdfRef) {
					if (visitedRefs.contains(p1))
						continue;
					visitedRefs.add(p1);
					p1 = p1.resolve();
				}

				PdfObject p2 = ((PdfObject) oa.elements.get(i)).resolve();

				// Direct values recurse with the same visitedRefs set, and other types fall back
				// to the one-argument isEqualTo.
				if (p1 instanceof DirectValue) {
					if (!((DirectValue) p1).isEqualTo(p2, visitedRefs))
						return false;
				} else if (!p1.isEqualTo(p2))
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Compares this array with the given object element by element, resolving
	 * references on both sides.
	 * 
	 * @param obj
	 * @return
	 * @throws PDFException
	 */
	@Override
	public boolean isEqualTo(PdfObject obj) throws PDFException {
		if (obj instanceof PdfArray) {
			PdfArray oa = (PdfArray) obj;
			if (elements.size() != oa.elements.size())
				return false;
			for (int i = 0; i < elements.size(); i++) {
				// Resolves both sides without tracking cycles, so each element is compared by its
				// target.
				PdfObject p1 = ((PdfObject) elements.get(i)).resolve();
				PdfObject p2 = ((PdfObject) oa.elements.get(i)).resolve();

				if (!p1.isEqualTo(p2))
					return false;
			}
			return true;
		}
		return false;
	}

	public static void writeFloats(ContentWriter cw, float[] d) {
		cw.writeByte('[');
		for (int i = 0; i < d.length; i++) {
			float f = d[i];
			if (i > 0) {
				if ((i + 1) % 16 == 0)
					cw.writeByte('\n');
				else
					cw.writeByte(' ');
			}

			RealNumber.writeFloat(cw, f);
			cw.writeString("");
		}

		cw.writeByte(']');
	}

	@Override
	public void write(PdfWriter pw) throws PDFException {
		// Same layout as writeTo, but written through a PdfWriter with no crypt context.
		pw.writeByte('[');
		for (int i = 0; i < size(); i++) {

			PdfObject obj = get(i);

			if (i > 0) {
				if ((i + 1) % 16 == 0)
					pw.writeByte('\n');
				else
					pw.writeByte(' ');
			}

			if (obj != null)
				obj.write(pw);

		}
		pw.writeByte(']');
	}

	@Override
	public PdfCollectionIterator iterator() {
		return new ArrayValueIterator();
	}
	
	/**
	 * Wraps the Vector's own iterator, so changing the array during iteration makes it throw
	 * ConcurrentModificationException. remove is unsupported.
	 */
	private class ArrayValueIterator implements PdfCollectionIterator {
		Iterator<PdfObject> iterator;
		
		public ArrayValueIterator() {
			iterator = elements.iterator();
		}

		@Override
		public PdfObject next() {
			return iterator.next();
		}

		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
	
	@Override
	public Cursor cursor() {
		return new ArrayCursor();
	}
	
	/**
	 * Walks the references of this array, descending into nested direct values.
	 */
	private class ArrayCursor implements Cursor {
		/**
		 * index starts before the first element. nested is the cursor of a direct-value element
		 * being drained. slot is its pending slot, or null when the next slot is a reference
		 * stored directly at index.
		 */
		private int index = -1;
		private Cursor nested;
		private RefSlot slot;
		
		public ArrayCursor() {
			advance();
		}
		
		/**
		 * Example: for [5, ref, inner array with one ref], the first advance stops at index 1 with
		 * slot null. next returns ArrayRefSlot(1), and advance then opens the inner cursor at
		 * index 2 and takes its slot. The advance after that reaches index 3, and hasNext becomes
		 * false.
		 */
		private void advance() {
			slot = null;
			
			if (nested != null)
				if (nested.hasNext())
					slot = nested.next();
				else
					nested = null;
			
			if (nested == null) {
				while (++index < elements.size()) {
					Object obj = elements.get(index);
					if (obj instanceof PdfRef)
						break;
					
					if (obj instanceof DirectValue) {
						nested = ((DirectValue) obj).cursor();
						
						if (nested.hasNext()) {
							slot = nested.next();
							break;
						}
					}
				}
			} 
		}
		
		@Override
		public boolean hasNext() {
			// Items remain while a nested slot is pending or index still points inside the array.
			return !(slot == null && index >= elements.size());
		}

		@Override
		public RefSlot next() {
			int i = index;
			RefSlot s = slot;
			advance();

			// index and slot are captured before advance moves them, so the returned slot belongs
			// to the position that was just reached.
			return (s != null ? s : new ArrayRefSlot(i));
		}
	}
	
	@Override
	public DirectValue copyDeep() {
		PdfArray c = new PdfArray();
		// Direct values are copied recursively, while references and other objects are shared. add
		// re-parents each copy to the new array.
		for (Object obj : elements) {
			if (obj instanceof DirectValue)
				c.add(((DirectValue) obj).copyDeep());
			else
				c.add((PdfObject) obj);
		}
		return c;
	}
	
	private class ArrayRefSlot implements RefSlot {
		private int index;

		public ArrayRefSlot(int index) {
			this.index = index;
		}
		
		@Override
		public PdfRef get() {
			return (PdfRef) elements.get(index);
		}

		@Override
		public void set(PdfRef ref) {
			elements.set(index, ref);
		}

		@Override
		public void clear() {
			// Stores a NullObject instead of removing the element. The array keeps its length, so
			// the indexes held by other slots stay valid.
			elements.set(index, new NullObject());
		}
	}

	public void truncate(int nElements) {
		// A negative count is clamped to 0, which empties the array. Removal runs from the end:
		// for size 5, truncate(3) removes index 4 and then index 3, detaching each one from its
		// parent.
		if (nElements < 0)
			nElements = 0;
		
		for (int i=elements.size(); i>nElements; i--) {
			PdfObject obj = (PdfObject) elements.remove(i-1);
			if (obj instanceof DirectValue) {
				((DirectValue)obj).setParent( (PdfDocument)null );
			}
		}
		
		markDirty();
	}


	@Override
	public RenderState toTreeNode(String key) throws PDFException {
		RenderState rs = new RenderState("ARRAY");
		rs.put("KEY", key);
		for (int i=0; i<size(); i++) {
			// Each element is resolved first, so a reference appears as its target's node. Child
			// nodes reuse this array's key, and null children are dropped.
			PdfObject obj = getResolved(i);

			RenderState child = obj.toTreeNode(key);
			if (child != null)
				rs.add(child);
		}
		
		return rs;
	}
	
	public boolean contains(PdfObject value) {
		// Vector matches by equals, so any PdfRef with the same object number, generation and xref
		// is found, even if it is a different instance.
		return elements.contains(value);
	}
	
	public int indexOf(PdfObject value) {
		return elements.indexOf(value);
		
	}

}
