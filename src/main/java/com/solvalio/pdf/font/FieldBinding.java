/*
 * Immutable holder of one field's XFA binding as FieldFinder produces it. It holds the template
 * field element, the data element carrying the value, and optionally the attribute of that element
 * that holds the value.
 */
package com.solvalio.pdf.font;

import com.solvalio.xml.RenderState;

/**
 * The XFA nodes a form field is bound to: its template field node and the data node that holds
 * its value.
 */
public class FieldBinding {
	private final RenderState bindNode;
	private final RenderState valueNode;
	private final String scriptRef;

	public FieldBinding(RenderState bindNode, RenderState valueNode, String scriptRef) {
		this.bindNode = bindNode;
		this.valueNode = valueNode;
		this.scriptRef = scriptRef;
	}

	/** The template field element. */
	public RenderState getBindNode() {
		return bindNode;
	}

	/** The data element that holds the value, or null. */
	public RenderState getValueNode() {
		return valueNode;
	}

	/** The attribute of the data element that holds the value, or null for its text. */
	public String getScriptRef() {
		return scriptRef;
	}
}
