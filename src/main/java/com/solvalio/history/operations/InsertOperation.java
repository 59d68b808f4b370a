/*
 * Records an insert the caller has already made: undo takes the operator out through
 * ListEdit.remove and redo puts it back at the recorded index through ListEdit.insert.
 */
package com.solvalio.history.operations;

import com.solvalio.pdf.content.operators.ContentOperator;

import java.util.List;

/**
 * An operator inserted into a list at an index (the insert itself is done by the caller).
 */
public class InsertOperation extends ListEdit {
	public InsertOperation(ContentOperator item, List<? super ContentOperator> list, int index) {
		super(item, list, index);
	}

	@Override
	public void undo() {
		remove();
	}

	@Override
	public void redo() {
		insert();
	}
}
