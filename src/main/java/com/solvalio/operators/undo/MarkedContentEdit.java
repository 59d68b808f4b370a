/*
 * Balances the marked content of a content list. The constructor counts EMC operators without an
 * open begin and begins left open. undo inserts that many BeginMarkedContent operators at the
 * front and EndMarkedContent operators at the end, and records them in added. redo removes exactly
 * those recorded operators. The counts are taken once, so later changes to the list don't change
 * what undo adds.
 */
package com.solvalio.operators.undo;

import com.solvalio.core.undo.Undoable;
import com.solvalio.pdf.content.operators.BeginMarkedContent;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.EndMarkedContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Balances the marked content of a content list, so that content added before or after it is
 * not caught inside an open sequence: undo adds the missing BMC at the start and EMC at the end,
 * redo takes them out again.
 */
public class MarkedContentEdit implements Undoable {
	private List<? super ContentOperator> list;
	private List<ContentOperator> added = new ArrayList<ContentOperator>();
	private int missingBegins;
	private int missingEnds;
	private String value;

	public MarkedContentEdit(List<? extends ContentOperator> list) {
		@SuppressWarnings("unchecked")
		List<? super ContentOperator> l = (List<? super ContentOperator>) list;
		this.list = l;
		int[] m = count(list);
		missingBegins = m[0];
		missingEnds = m[1];
	}

	/**
	 * Counts {EMC without a BMC/BDC before it, BMC/BDC left open}.
	 */
	private static int[] count(List<?> list) {
		// For EMC, BMC, BMC the result is {1, 2}. The first EMC finds depth 0 and counts as a
		// missing begin, and the two begins stay open.
		int depth = 0, begins = 0;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) instanceof BeginMarkedContent) {
				depth++;
			} else if (list.get(i) instanceof EndMarkedContent) {
				if (depth == 0)
					begins++;
				else
					depth--;
			}
		}
		return new int[] { begins, depth };
	}

	/**
	 * True when the marked content of the list does not pair up.
	 */
	public static boolean isNeeded(List<?> list) {
		int[] m = count(list);
		return m[0] > 0 || m[1] > 0;
	}

	@Override
	public void undo() {
		// added is rebuilt on each undo, so redo removes only the operators from the latest undo.
		added.clear();
		for (int i = 0; i < missingBegins; i++) {
			ContentOperator op = new BeginMarkedContent("Artifact");
			added.add(op);
			// Each begin goes in at index 0, ahead of every existing operator and of the begins
			// inserted before it.
			list.add(0, op);
		}
		for (int i = 0; i < missingEnds; i++) {
			ContentOperator op = new EndMarkedContent();
			added.add(op);
			list.add(op);
		}
	}

	@Override
	public void redo() {
		// remove(Object) takes the first element equal to each recorded operator.
		for (int i = 0; i < added.size(); i++)
			list.remove(added.get(i));
		added.clear();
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
