/*
 * Maps additional-action trigger keys to ordered action lists and records whether the map changed.
 * The constants are the AA keys. WC, WS, DS, WP and DP are for document events. K, F, V and C are
 * for field events. E, X, D, U, Fo and Bl are for mouse and focus events on annotations. Each
 * getter is a plain lookup that returns null when the trigger has no actions.
 */
package com.solvalio.pdf.actions;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The additional actions (AA) of a document, page, annotation or field: each trigger key maps to
 * the actions it runs, in order.
 */
public class FieldActions extends Hashtable<String, Vector<Action>> {
	public static final String WILL_CLOSE = "WC";
	public static final String WILL_SAVE = "WS";
	public static final String DID_SAVE = "DS";
	public static final String WILL_PRINT = "WP";
	public static final String DID_PRINT = "DP";
	public static final String KEYSTROKE = "K";
	public static final String FORMAT = "F";
	public static final String VALIDATE = "V";
	public static final String CALCULATE = "C";
	public static final String ENTER = "E";
	public static final String EXIT = "X";
	public static final String DOWN = "D";
	public static final String UP = "U";
	public static final String FOCUS = "Fo";
	public static final String BLUR = "Bl";

	/**
	 * Raised by every put, even one that stores the same list again, and it stays raised until
	 * setModified(false) is called.
	 */
	private boolean modified;

	@Override
	public synchronized Vector<Action> put(String key, Vector<Action> actions) {
		// Set before storing, so the flag is raised even when super.put throws on a null key or
		// list.
		modified = true;
		return super.put(key, actions);
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public Vector<Action> getWillCloseActions() {
		return get(WILL_CLOSE);
	}

	public Vector<Action> getWillSaveActions() {
		return get(WILL_SAVE);
	}

	public Vector<Action> getDidSaveActions() {
		return get(DID_SAVE);
	}

	public Vector<Action> getWillPrintActions() {
		return get(WILL_PRINT);
	}

	public Vector<Action> getDidPrintActions() {
		return get(DID_PRINT);
	}

	public Vector<Action> getKeystrokeActions() {
		return get(KEYSTROKE);
	}

	public Vector<Action> getFormatActions() {
		return get(FORMAT);
	}

	public Vector<Action> getValidateActions() {
		return get(VALIDATE);
	}

	public Vector<Action> getCalculateActions() {
		return get(CALCULATE);
	}

	public Vector<Action> getEnterActions() {
		return get(ENTER);
	}

	public Vector<Action> getExitActions() {
		return get(EXIT);
	}

	public Vector<Action> getDownActions() {
		return get(DOWN);
	}

	public Vector<Action> getUpActions() {
		return get(UP);
	}

	public Vector<Action> getFocusActions() {
		return get(FOCUS);
	}

	public Vector<Action> getBlurActions() {
		return get(BLUR);
	}
}
