/*
 * Groups several edits so that they are undone and redone as one unit through the Undoable
 * interface.
 */
package com.solvalio.core.undo;

import com.solvalio.pdf.PDFException;

import java.util.List;

/**
 * Edits taken back and made again together: undo runs them last to first, redo first to last.
 */
public class CompositeUndoable implements Undoable {
	private List<? extends Undoable> edits;
	private String value;

	/**
	 * The list is used as it is, so edits added to it later belong to this composite too.
	 */
	public CompositeUndoable(List<? extends Undoable> edits) {
		this.edits = edits;
	}

	@Override
	public void undo() throws PDFException {
		// With edits A, B and C, undo runs C, B, A. If B throws, C stays undone and A is never
		// reached.
		for (int i = edits.size() - 1; i >= 0; i--)
			edits.get(i).undo();
	}

	@Override
	public void redo() throws PDFException {
		for (int i = 0; i < edits.size(); i++)
			edits.get(i).redo();
	}

	@Override
	public void setValue(String value) {
		// The value is kept here only; the values of the grouped edits are not touched.
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}
}
