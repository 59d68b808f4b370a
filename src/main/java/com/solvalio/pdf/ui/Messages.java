/*
 * Gives the file dialogs in this package the shared localizer as their text bundle.
 */
package com.solvalio.pdf.ui;

import com.solvalio.pdf.support.Localizer;

/**
 * Texts of the file dialogs; they share the localizer bundle.
 */
public class Messages {
	public static final Localizer instance = Localizer.INSTANCE;
}
