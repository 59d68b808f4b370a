/*
 * Holds one process-wide switch, reached through the single shared instance, that decides whether
 * check box and radio button appearances are rebuilt on load.
 */
package com.solvalio.pdf.annotation;

/**
 * Settings for form field widgets: whether check box and radio button appearances are built
 * again when a document is read, instead of using those it holds.
 */
public class FieldSettings {
	private static final FieldSettings INSTANCE = new FieldSettings();
	/**
	 * False until set.
	 */
	private boolean rebuildAppearances;

	public static FieldSettings getInstance() {
		return INSTANCE;
	}

	public boolean isRebuildAppearances() {
		return rebuildAppearances;
	}

	public void setRebuildAppearances(boolean rebuild) {
		rebuildAppearances = rebuild;
	}
}
