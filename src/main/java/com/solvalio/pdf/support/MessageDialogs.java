/*
 * Reports an error to the user from a Swing control, logging it before any dialog appears.
 */
package com.solvalio.pdf.support;

import com.solvalio.util.ErrorLog;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

/**
 * Message boxes of the library's controls.
 */
public class MessageDialogs {
	/**
	 * Logs the error and shows its message in an error box with the title; without a screen it
	 * is only logged.
	 */
	public static void showError(Component parent, String title, String message, Exception e) {
		ErrorLog.log(e);
		// A headless JVM cannot open dialogs, so it skips the dialog. A null message falls back to
		// the exception's toString, which needs e to be non-null.
		if (!GraphicsEnvironment.isHeadless())
			JOptionPane.showMessageDialog(parent, message != null ? message : e.toString(), title, JOptionPane.ERROR_MESSAGE);
	}
}
