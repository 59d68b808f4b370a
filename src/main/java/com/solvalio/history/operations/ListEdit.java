/*
 * Shares the state and list moves of insert and remove records: the operator, the list holding it
 * and its index. Subclasses only choose which of insert or remove undo and redo call.
 */
package com.solvalio.history.operations;

import com.solvalio.core.undo.Undoable;
import com.solvalio.pdf.content.operators.ContentOperator;

import java.util.List;

/**
 * An operator put into or taken out of an operator list at an index.
 */
abstract class ListEdit implements Undoable {
	protected ContentOperator item;
	protected List<? super ContentOperator> list;
	protected int index;
	private String value;

	ListEdit(ContentOperator item, List<? super ContentOperator> list, int index) {
		this.item = item;
		this.list = list;
		this.index = index;
	}

	protected void insert() {
		// The index is clamped to 0..size so a list changed since never makes add throw: index 7
		// on a 5-element list appends.
		list.add(Math.min(Math.max(index, 0), list.size()), item);
	}

	protected void remove() {
		// Removes by position only when the very same object is still there; otherwise the first
		// equal element goes, which covers a list that has shifted.
		if (index >= 0 && index < list.size() && list.get(index) == item)
			list.remove(index);
		else
			list.remove(item);
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}
}
