/*
 * Lets an undo list carry a page label alongside real edits. Undo and redo do nothing, so the
 * label, given at construction or set later, is all it offers.
 */
package com.solvalio.history.operations;

import com.solvalio.core.undo.Undoable;

/**
 * Marks, in a list of edits, that a page besides the one edited shows the change (a form
 * XObject drawn there): its value is that page's label, for whoever runs the edits to redraw
 * it. It changes no content itself.
 */
public class NotifyOperation implements Undoable {
	private String label;

	public NotifyOperation(String label) {
		this.label = label;
	}

	@Override
	public void undo() {
		// nothing to take back: the page is redrawn by whoever reads the label
	}

	@Override
	public void redo() {
		// nothing to make again
	}

	@Override
	public void setValue(String value) {
		label = value;
	}

	@Override
	public String getValue() {
		return label;
	}
}
