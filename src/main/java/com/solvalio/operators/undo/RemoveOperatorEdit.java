/*
 * Records an operator with its index in a content list. redo removes it and undo inserts it back,
 * so the edit changes nothing until one of them is called.
 */
package com.solvalio.operators.undo;

import com.solvalio.core.undo.Undoable;
import com.solvalio.pdf.content.operators.ContentOperator;

import java.util.List;

/**
 * Taking an operator out of a content list at an index: redo removes it, undo puts it back.
 * Making the edit removes nothing until redo runs.
 */
public class RemoveOperatorEdit implements Undoable {
	private ContentOperator operator;
	private List<? super ContentOperator> list;
	private int index;
	private String value;

	public RemoveOperatorEdit(ContentOperator operator, List<? super ContentOperator> list, int index) {
		this.operator = operator;
		this.list = list;
		this.index = index;
	}

	@Override
	public void undo() {
		// The index is clamped to the list size, so index 5 in a 3-element list appends at 3.
		list.add(Math.min(index, list.size()), operator);
	}

	@Override
	public void redo() {
		// Removes at the index when that exact instance is still there. Otherwise it falls back to
		// remove(Object), which takes the first equal element wherever it is.
		if (index < list.size() && list.get(index) == operator)
			list.remove(index);
		else
			list.remove(operator);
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
