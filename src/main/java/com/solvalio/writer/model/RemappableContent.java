/*
 * Holds a copied dictionary, array or stream whose references remap rewrites in place once every
 * layout object is numbered. remap must run after setNumber, because it installs getReference,
 * which is null before numbering.
 */
package com.solvalio.writer.model;

import com.solvalio.pdf.objects.DirectValue;

import java.util.Map;

/**
 * A dictionary, array or stream whose references still carry the numbers of the source document
 * until remap gives them the new ones.
 */
public class RemappableContent extends ObjectContent {

	public RemappableContent(DirectValue object) {
		super(object);
	}

	/**
	 * Points every reference, nested ones included, at the object that now holds the referenced
	 * object (keyed by its source number); a reference to an object that is not written becomes
	 * null.
	 */
	public void remap(Map<Integer, LayoutObject> objects) {
		DirectValue.DeepIterator refs = ((DirectValue) object).deepIterator();
		while (refs.hasNext()) {
			DirectValue.EntryAccess entry = refs.next();
			LayoutObject target = objects.get(entry.getValue().getObjectNumber());
			if (target != null)
				entry.setValue(target.getReference());
			else
				entry.clear();
		}
	}
}
