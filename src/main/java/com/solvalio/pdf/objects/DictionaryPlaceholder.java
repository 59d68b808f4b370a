/*
 * Adds equality toward the dictionary it was made with; that dictionary is kept in its own field,
 * so replacing the held value with set leaves equality and hash tied to the original.
 */
package com.solvalio.pdf.objects;

/**
 * Stands for a dictionary that will become an indirect object once it is added to a document,
 * for example a page copied from another document: references to the original page are pointed
 * here, and turn into references to the copy when the copy is registered. Until then the
 * placeholder counts as equal to the dictionary itself, so that sets of target pages that hold
 * the dictionary find it.
 */
public class DictionaryPlaceholder extends DetachedRef {
	private PdfDictionary dict;

	public DictionaryPlaceholder(PdfDictionary dict) {
		super(dict);
		this.dict = dict;
	}

	@Override
	public boolean equals(Object o) {
		// A lookup that calls placeholder.equals(element) accepts the dictionary; the reverse
		// comparison is decided by PdfDictionary.
		return o == this || o == dict;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(dict);
	}
}
