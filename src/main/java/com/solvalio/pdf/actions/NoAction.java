/*
 * Placeholder action with no data; its type name is NoAction.
 */
package com.solvalio.pdf.actions;

/**
 * Stands for an action that is absent or of a type that is not supported.
 */
public class NoAction extends Action {
	@Override
	public String getTypeName() {
		return "NoAction";
	}
}
