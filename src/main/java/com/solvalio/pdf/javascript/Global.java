/*
 * Defines the class of the one "global" object that JavaScriptEngine's static setup creates in the
 * shared scope, so the scripts of every document reach the same instance.
 */
package com.solvalio.pdf.javascript;

import org.mozilla.javascript.ScriptableObject;

/**
 * The script object "global", shared by the scripts of all documents: scripts store their own
 * properties on it.
 */
public class Global extends ScriptableObject {
	private static final long serialVersionUID = 1L;

	@Override
	public String getClassName() {
		return "Global"; //$NON-NLS-1$
	}

	/** Values are kept for the life of the process only; persistence is not kept across runs. */
	public void jsFunction_setPersistent(String name, boolean persistent) {
	}
}
