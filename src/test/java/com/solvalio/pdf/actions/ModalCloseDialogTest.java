/*
 * Builds the settings dialog with ModalCloseDialog.create for an AnnotationModel over a settings
 * table that has defaults behind it, and checks its fields. It then shows the dialog modally on a
 * helper thread and closes it with its button. The test needs a display, so it is skipped when
 * headless.
 */
package com.solvalio.pdf.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.viewer.annotation.AnnotationModel;

import java.awt.GraphicsEnvironment;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

public class ModalCloseDialogTest {
	@Test
	public void showsTheSettingsAndClosesWithItsCloseButton() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		Properties defaults = new Properties();
		defaults.setProperty("Author", "Anonymous");
		defaults.setProperty("Opacity", "100");
		Properties settings = new Properties();
		settings.setProperty("Opacity", "50");
		// Settings override defaults key by key: Opacity shows 50 from the settings, while Author
		// falls back to the default.
		ModalCloseDialog dialog = ModalCloseDialog.create(new AnnotationModel(settings, defaults), null);
		try {
			assertTrue(dialog.isModal());
			assertFalse(dialog.isResizable());
			assertEquals("Close", dialog.getCloseButton().getText());
			assertEquals(dialog.getCloseButton(), dialog.getRootPane().getDefaultButton());

			java.awt.Component[] rows = dialog.getSettingsPanel().getPanel().getComponents();
			// Each key gives a label and a text field, so two keys make four components.
			assertEquals(4, rows.length);
			assertEquals("Author", ((JLabel) rows[0]).getText());
			assertEquals("Anonymous", ((JTextField) rows[1]).getText());
			assertEquals("Opacity", ((JLabel) rows[2]).getText());
			assertEquals("50", ((JTextField) rows[3]).getText());

			((JTextField) rows[1]).setText("Ann");
			// Editing a field writes into the settings and leaves the default unchanged.
			assertEquals("Ann", settings.getProperty("Author"));
			assertEquals("Anonymous", defaults.getProperty("Author"));

			final ModalCloseDialog shown = dialog;
			Thread user = new Thread() {
				public void run() {
					// setVisible on a modal dialog blocks until the dialog closes, so it runs off
					// the test thread.
					shown.setVisible(true);
				}
			};
			user.start();
			// Waits up to 200 x 50 ms = 10 s for the dialog to appear.
			for (int i = 0; i < 200 && !dialog.isShowing(); i++)
				Thread.sleep(50);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// The click runs on the event dispatch thread, as Swing requires.
					shown.getCloseButton().doClick();
				}
			});
			user.join(10000);
			// The helper thread ends only if the click released the modal setVisible call.
			assertFalse(user.isAlive());
			assertFalse(dialog.isShowing());
		} finally {
			dialog.dispose();
		}
	}
}
