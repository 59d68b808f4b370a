/*
 * Static helpers that insert, remove and move operators in a content list, recording each change
 * through InsertOperation or RemoveOperation when an undo list is given. transform and cover build
 * q ... Q groups, around or after an operator, out of single inserts.
 */
package com.solvalio.graphics.edit;

import com.solvalio.core.undo.Undoable;
import com.solvalio.history.operations.InsertOperation;
import com.solvalio.history.operations.RemoveOperation;
import com.solvalio.pdf.content.operators.ConcatMatrix;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.PaintPath;
import com.solvalio.pdf.content.operators.RestoreState;
import com.solvalio.pdf.content.operators.SaveState;
import com.solvalio.pdf.content.operators.SetColorSpaceColor;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.List;

/**
 * Operator list edits shared by the graphics objects, each recorded for undo.
 */
class PgoSupport {
	static void insert(List<ContentOperator> ops, int index, ContentOperator op, List<Undoable> undo) {
		// With a null undo list the change is made without a record; otherwise the record is added
		// before the list changes.
		if (undo != null)
			undo.add(new InsertOperation(op, ops, index));
		ops.add(index, op);
	}

	static void remove(List<ContentOperator> ops, ContentOperator op, List<Undoable> undo) {
		int index = ops.indexOf(op);
		// An operator that is not in the list is ignored.
		if (index < 0)
			return;
		if (undo != null)
			undo.add(new RemoveOperation(op, ops, index));
		ops.remove(index);
	}

	/**
	 * Draws the operator under an extra matrix: q, cm before it and Q after it.
	 */
	static void transform(List<ContentOperator> ops, ContentOperator op, AffineTransform t, List<Undoable> undo) {
		int i = ops.indexOf(op);
		if (i < 0)
			return;
		// Q is inserted after the operator first, so index i is still the operator; cm and then q
		// at i give q, cm, op, Q.
		insert(ops, i + 1, new RestoreState(), undo);
		insert(ops, i, new ConcatMatrix(t), undo);
		insert(ops, i, new SaveState(), undo);
	}

	/**
	 * Covers a shape (user space) with a colour after the operator: q, rg, the shape, f, Q.
	 */
	static void cover(List<ContentOperator> ops, ContentOperator op, Shape shape, Color c, List<Undoable> undo) {
		int i = ops.indexOf(op);
		if (i < 0)
			return;
		// All four go in at i+1 in reverse order, so the list reads op, q, colour, shape, f, Q.
		insert(ops, i + 1, new RestoreState(), undo);
		insert(ops, i + 1, new PaintPath(shape, "f", null), undo);
		insert(ops, i + 1, new SetColorSpaceColor(c.getRGBColorComponents(null), null, true), undo);
		insert(ops, i + 1, new SaveState(), undo);
	}

	/**
	 * Moves the operator to another index.
	 */
	static void move(List<ContentOperator> ops, ContentOperator op, int index, List<Undoable> undo) {
		remove(ops, op, undo);
		// The index is clamped to the list as it stands after removal: in a list of five, four
		// remain once the op is removed, and an index of 9 becomes 4, the end. An op not in the
		// list is still inserted.
		insert(ops, Math.max(0, Math.min(index, ops.size())), op, undo);
	}
}
