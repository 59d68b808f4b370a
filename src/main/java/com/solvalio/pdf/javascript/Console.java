/*
 * Script "console" object: println converts its argument with script string rules and hands it to
 * the library log, while the window methods do nothing.
 */
package com.solvalio.pdf.javascript;

import com.solvalio.util.Diagnostics;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * The script object "console": its output goes to the library log.
 */
public class Console extends ScriptableObject {
	private static final long serialVersionUID = 1L;

	@Override
	public String getClassName() {
		return "Console"; //$NON-NLS-1$
	}

	public void jsFunction_println(Object message) {
		// Context.toString follows script conversion, so an undefined argument logs as
		// "undefined".
		Diagnostics.log(Context.toString(message));
	}

	/** Console windows do not exist here; show, hide and clear have nothing to act on. */
	public void jsFunction_show() {
	}

	public void jsFunction_hide() {
	}

	public void jsFunction_clear() {
	}
}
