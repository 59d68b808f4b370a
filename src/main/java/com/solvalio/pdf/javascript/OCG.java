/*
 * Wraps a Layer for scripts: name and state read and write the layer directly, and locked is
 * read-only.
 */
package com.solvalio.pdf.javascript;

import com.solvalio.pdf.Layer;

import org.mozilla.javascript.ScriptableObject;

/**
 * The script object of an optional content group (layer).
 */
public class OCG extends ScriptableObject {
	private static final long serialVersionUID = 1L;

	private Layer layer;

	public OCG() {
	}

	public void jsConstructor(Object layer) {
		// The argument must be a Layer, since the cast fails on any other object, and every
		// property goes through this field.
		this.layer = (Layer) layer;
	}

	@Override
	public String getClassName() {
		return "OCG"; //$NON-NLS-1$
	}

	public String jsGet_name() {
		return layer.getName();
	}

	public void jsSet_name(String name) {
		layer.setName(name);
	}

	/** Whether the layer is shown. */
	public boolean jsGet_state() {
		return layer.isVisible();
	}

	public void jsSet_state(boolean state) {
		layer.setVisible(state);
	}

	public boolean jsGet_locked() {
		return layer.isLocked();
	}
}
