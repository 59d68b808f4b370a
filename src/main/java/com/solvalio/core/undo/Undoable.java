/*
 * The contract shared by single edits, CompositeUndoable and UndoableWrapper. Undo and redo may
 * fail with PDFException, and a text value travels with each edit.
 */
package com.solvalio.core.undo;

import com.solvalio.pdf.PDFException;

/**
 * An edit that can be taken back (undo) and made again (redo). The value is a text that names
 * or carries what the edit changed.
 */
public interface Undoable {
	void undo() throws PDFException;

	void redo() throws PDFException;

	void setValue(String value);

	String getValue();
}
