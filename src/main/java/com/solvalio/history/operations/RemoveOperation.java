/*
 * Records a removal the caller has already made: undo re-inserts the operator at the remembered
 * index and redo removes it again.
 */
package com.solvalio.history.operations;

import com.solvalio.pdf.content.operators.ContentOperator;

import java.util.List;

/**
 * An operator removed from a list (the removal itself is done by the caller).
 */
public class RemoveOperation extends ListEdit {
	public RemoveOperation(ContentOperator item, List<? super ContentOperator> list, int index) {
		super(item, list, index);
	}

	/**
	 * Removal of the operator from where it is now.
	 */
	public RemoveOperation(ContentOperator item, List<? super ContentOperator> list) {
		// Must run before the caller removes the operator, since it reads the current index; an
		// absent operator gives -1, which insert clamps to 0.
		super(item, list, list.indexOf(item));
	}

	@Override
	public void undo() {
		insert();
	}

	@Override
	public void redo() {
		remove();
	}
}
