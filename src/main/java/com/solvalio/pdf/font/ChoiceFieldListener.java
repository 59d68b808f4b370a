/*
 * A callback interface through which a choice field reports changes to its option list and to its
 * field flags.
 */
package com.solvalio.pdf.font;

/**
 * Notified when the options or the flags of a choice field change.
 */
public interface ChoiceFieldListener {
	void optionsChanged();

	void flagsChanged();
}
