/*
 * Undo record that switches a path's painting operator between its old and new form.
 */
package com.solvalio.graphics.edit;

import com.solvalio.core.undo.Undoable;
import com.solvalio.pdf.content.operators.PaintPath;

/**
 * The painting operator of a path changed (e.g. f to B).
 */
class PaintOperatorEdit implements Undoable {
	private PaintPath path;
	private String oldOperator;
	private String newOperator;
	/**
	 * Held only for setValue and getValue; undo and redo do not read it.
	 */
	private String value;

	PaintOperatorEdit(PaintPath path, String oldOperator, String newOperator) {
		this.path = path;
		this.oldOperator = oldOperator;
		this.newOperator = newOperator;
	}

	@Override
	public void undo() {
		// Only the operator name is swapped back; this does not recompute the bounds of any
		// graphics object or notify its listeners.
		path.setOperator(oldOperator);
	}

	@Override
	public void redo() {
		path.setOperator(newOperator);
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
