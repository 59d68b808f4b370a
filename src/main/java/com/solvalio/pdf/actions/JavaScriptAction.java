/*
 * Holds the script text of a JavaScript action; unlike most actions here, the script can be
 * replaced after construction.
 */
package com.solvalio.pdf.actions;

/**
 * Runs a JavaScript script.
 */
public class JavaScriptAction extends Action {
	private String script;

	public JavaScriptAction(String script) {
		this.script = script;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	@Override
	public String getTypeName() {
		return "JavaScript";
	}
}
