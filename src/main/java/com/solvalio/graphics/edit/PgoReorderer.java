/*
 * Works in two passes over the operator list, each under its lock: first every PathOperator is
 * compacted out, then objects are visited in vector order. SaveState and RestoreState operators
 * left by earlier passes survive the strip, which is why an object still followed by a
 * RestoreState gets only its path back.
 */
package com.solvalio.graphics.edit;

import com.solvalio.core.undo.Undoable;
import com.solvalio.history.operations.InsertOperation;
import com.solvalio.history.operations.RemoveOperation;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.PathOperator;
import com.solvalio.pdf.content.operators.RestoreState;
import com.solvalio.pdf.content.operators.SaveState;

import java.util.Vector;

/**
 * Removes every clipping path operator from an operator list and re-inserts a
 * clip path in front of each graphics object that needs one, setting the
 * object's path field.
 */
public class PgoReorderer {
	/**
	 * Compacts in place: kept operators slide down to writeIndex, and each removed path is logged
	 * at writeIndex, its position once earlier removals are applied; e.g. [A, P1, B, P2] logs P1
	 * at 1 and P2 at 2 and leaves [A, B].
	 */
	private static void extractPgos(Vector<ContentOperator> operators, Vector<Undoable> undo) {
		synchronized (operators) {
			int writeIndex = 0;

			for (int i = 0; i < operators.size(); ++i) {
				ContentOperator item = operators.get(i);
				if (!(item instanceof PathOperator)) {
					if (writeIndex < i) {
						operators.set(writeIndex, item);
					}
					++writeIndex;
				} else {
					undo.add(new RemoveOperation(item, operators, writeIndex));
				}
			}

			operators.setSize(writeIndex);
		}
	}

	public static void reorderPgos(Vector<ContentOperator> operators, Vector<GraphicsObject> pgos,
			Vector<Undoable> undo) {
		extractPgos(operators, undo);

		for (int i = 0; i < pgos.size(); ++i) {
			GraphicsObject pgo = pgos.get(i);
			if (pgo.needsClipPath()) {
				PathOperator path = pgo.createPath();
				synchronized (operators) {
					int pgoIndex = operators.indexOf(pgo.getOperator());

					if (pgoIndex + 1 < operators.size() && operators.get(pgoIndex + 1) instanceof RestoreState) {
						undo.add(new InsertOperation(path, operators, pgoIndex));
						operators.add(pgoIndex, path);
					} else {
						// Inserting the restore first keeps pgoIndex valid for the two inserts
						// before the object; with pgoIndex 5 the result is save 5, path 6,
						// operator 7, restore 8.
						RestoreState restore = new RestoreState();
						undo.add(new InsertOperation(restore, operators, pgoIndex + 1));
						operators.add(pgoIndex + 1, restore);

						undo.add(new InsertOperation(path, operators, pgoIndex));
						operators.add(pgoIndex, path);

						SaveState save = new SaveState();
						undo.add(new InsertOperation(save, operators, pgoIndex));
						operators.add(pgoIndex, save);
					}
				}
				pgo.path = path;
			} else {
				pgo.path = null;
			}
		}
	}
}
