/*
 * Stores the viewer command name as given, without checking it against known commands.
 */
package com.solvalio.pdf.actions;

/**
 * Runs a viewer command given by name (NextPage, PrevPage, FirstPage, LastPage...).
 */
public class NamedAction extends Action {
	private String name;

	public NamedAction(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String getTypeName() {
		return "Named";
	}
}
