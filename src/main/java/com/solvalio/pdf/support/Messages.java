/*
 * Gives the action and dialog code the same Localizer instance under another name.
 */
package com.solvalio.pdf.support;

/**
 * Texts of the action and dialog classes; they share the localizer bundle.
 */
public class Messages {
	public static final Localizer bundle = Localizer.INSTANCE;
}
