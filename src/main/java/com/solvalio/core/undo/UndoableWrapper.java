/*
 * Forwards every call, the value included, to the wrapped edit. A subclass can then override only
 * undo or redo and still report the inner edit's value.
 */
package com.solvalio.core.undo;

import com.solvalio.pdf.PDFException;

/**
 * Passes everything on to another edit; subclasses add to undo and redo.
 */
public class UndoableWrapper implements Undoable {
	private Undoable edit;

	public UndoableWrapper(Undoable edit) {
		this.edit = edit;
	}

	@Override
	public void undo() throws PDFException {
		edit.undo();
	}

	@Override
	public void redo() throws PDFException {
		edit.redo();
	}

	@Override
	public void setValue(String value) {
		// The value lives in the wrapped edit, so setting it here changes what that edit itself
		// returns.
		edit.setValue(value);
	}

	@Override
	public String getValue() {
		return edit.getValue();
	}
}
