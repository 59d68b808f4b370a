/*
 * Keeps the map from source object number to layout object, so every walk over the document lands
 * on the same instance for the same object and the users recorded by different walks add up. The
 * catalog, the signature and the pages have their own create methods. get makes every other kind
 * on first sight: it copies dictionaries, arrays and streams into RemappableContent and takes
 * other values as they are. collect is the walk that the catalog, trailer and page collectors use,
 * a depth-first pass over references that marks each object reached and stops at pages.
 */
package com.solvalio.writer.model;

import com.solvalio.document.sign.SignatureHandler;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.DirectValue;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.security.CryptContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Makes one layout object per source object, so the same object reached twice is the same
 * instance. Each holds a copy of the source object, which is later remapped; the document itself
 * is left as it is.
 */
public class ObjectFactory {
	/** The page attributes that pages inherit from the page tree nodes above them. */
	static final String[] INHERITED = { "Resources", "MediaBox", "CropBox", "Rotate" };

	private CryptContext encryption;
	/**
	 * Keyed by source object number; entries are never removed.
	 */
	private Map<Integer, LayoutObject> objects = new HashMap<Integer, LayoutObject>();

	public ObjectFactory(CryptContext encryption) {
		this.encryption = encryption;
	}

	public CryptContext getEncryption() {
		return encryption;
	}

	/**
	 * Every object made so far.
	 */
	public Collection<LayoutObject> getObjects() {
		return objects.values();
	}

	/**
	 * The signature dictionary is written as it is, not copied, since it is signed in place.
	 */
	public SignatureObject createSignature(PdfRef ref) throws PDFException {
		// The map entry is put without a check, so a layout object made earlier under this number
		// is replaced.
		SignatureObject sig = new SignatureObject(ref.getObjectNumber(), (SignatureHandler) ref.resolve(), this);
		objects.put(ref.getObjectNumber(), sig);
		return sig;
	}

	public CatalogObject createCatalog(PdfRef ref) throws PDFException {
		CatalogObject catalog = new CatalogObject(ref.getObjectNumber(), copy((DirectValue) ref.resolve()), this);
		objects.put(ref.getObjectNumber(), catalog);
		return catalog;
	}

	public PageObject createPage(PdfRef ref) throws PDFException {
		LayoutObject page = objects.get(ref.getObjectNumber());
		// instanceof also fails for null, so both a missing entry and an entry of another kind
		// lead to a new PageObject.
		if (!(page instanceof PageObject)) {
			page = new PageObject(ref.getObjectNumber(), (PdfDictionary) ref.resolve(), this);
			objects.put(ref.getObjectNumber(), page);
		}
		return (PageObject) page;
	}

	/**
	 * The object stored under the reference; null for a missing object and for a page, which
	 * only createPage makes.
	 */
	public LayoutObject get(PdfRef ref) throws PDFException {
		LayoutObject o = objects.get(ref.getObjectNumber());
		if (o == null) {
			PdfObject obj = ref.resolve();
			// Pages are refused here, so only createPage makes them and the walk in collect stops
			// at a page reference. Nothing is stored, so each such call resolves again.
			if (obj == null || isPage(obj))
				return null;
			ObjectContent content;
			if (obj instanceof DirectValue) {
				DirectValue copy = copy((DirectValue) obj);
				// the page tree nodes lose the attributes that were handed down to the pages
				if (copy instanceof PdfDictionary && isType(copy, "Pages"))
					for (int i = 0; i < INHERITED.length; i++)
						((PdfDictionary) copy).removeExact(INHERITED[i]);
				// Only copies are made remappable; the source document's own objects are never
				// rewritten.
				content = new RemappableContent(copy);
			} else {
				// A value that is not a DirectValue is used as it is and has no references to
				// remap.
				content = new ObjectContent(obj);
			}
			// Stored before returning, so later references to the same number get this instance,
			// which is what lets collect spot it in its seen set.
			o = new LayoutObject(ref.getObjectNumber(), content, this);
			objects.put(ref.getObjectNumber(), o);
		}
		return o;
	}

	/**
	 * A deep copy; a stream gets its Length as a direct number.
	 */
	static DirectValue copy(DirectValue obj) throws PDFException {
		DirectValue copy = obj.copyDeep();
		if (copy instanceof PdfStream)
			((PdfStream) copy).put("Length", new PdfInteger(((PdfStream) copy).getLength()));
		return copy;
	}

	static boolean isType(PdfObject obj, String type) throws PDFException {
		PdfObject t = ((PdfDictionary) obj).getResolved("Type");
		return t != null && t.isName(type);
	}

	private static boolean isPage(PdfObject obj) throws PDFException {
		return obj instanceof PdfDictionary && isType(obj, "Page");
	}

	public List<LayoutObject> collect(PdfObject value, int users, int page) throws PDFException {
		return collect(Collections.singletonList(value), users, page);
	}

	/**
	 * The objects reachable from the values, each once, marked with the users given (see
	 * LayoutObject.addUser). The walk does not enter pages.
	 */
	public List<LayoutObject> collect(List<PdfObject> values, int users, int page) throws PDFException {
		List<LayoutObject> found = new ArrayList<LayoutObject>();
		Set<LayoutObject> seen = new HashSet<LayoutObject>();
		// Used as a stack: removeLast takes the newest value, so the walk goes depth first. For
		// example, values [a, b] visit b and everything b reaches before a.
		LinkedList<PdfObject> todo = new LinkedList<PdfObject>(values);
		while (!todo.isEmpty()) {
			PdfObject next = todo.removeLast();
			if (next instanceof PdfRef) {
				LayoutObject o = get((PdfRef) next);
				// Skips missing objects, pages and objects already met in this walk; the last
				// check also stops loops of references. An object met in an earlier walk is taken
				// again and gets the new users.
				if (o == null || o instanceof PageObject || !seen.add(o))
					continue;
				// Page -1 adds only the flags, and users 0 adds only the page index.
				o.addUser(users, page);
				found.add(o);
				// The walk goes on into the stored content, which is the copy for remappable
				// objects. So the references it sees are those of the copy, such as page tree
				// nodes without their inherited keys.
				next = o.getContent().getObject();
			}
			if (next instanceof DirectValue) {
				DirectValue.DeepIterator refs = ((DirectValue) next).deepIterator();
				while (refs.hasNext())
					todo.add(refs.next().getValue());
			}
		}
		return found;
	}
}
