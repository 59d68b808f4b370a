/*
 * Builds a two-column Swing form of labels and text fields from a settings Properties object and a
 * defaults Properties object. Every edit is written back into the settings object as it is typed.
 * load may be called again, since it clears the panel and rebuilds all rows.
 */
package com.solvalio.pdf.actions;

import java.util.Properties;
import java.util.TreeSet;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

/**
 * A form of named settings: one row per name, with a field holding its value. Edits go straight
 * into the settings.
 */
public class SettingsPanel {
	private final JPanel panel = new JPanel(new MigLayout("wrap 2", "[][grow,fill]")); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Shows the names of the settings and the defaults, sorted. A field shows the setting, or the
	 * default where there is no setting.
	 */
	public void load(final Properties settings, Properties defaults) {
		panel.removeAll();
		// Union of both name sets in a TreeSet, so rows are sorted and a name present in both
		// appears once.
		TreeSet<String> names = new TreeSet<String>(defaults.stringPropertyNames());
		names.addAll(settings.stringPropertyNames());
		for (final String name : names) {
			// A default shown here is not copied into settings until its field is edited.
			final JTextField field = new JTextField(settings.getProperty(name, defaults.getProperty(name)), 20);
			field.getDocument().addDocumentListener(new DocumentListener() {
				public void insertUpdate(DocumentEvent e) {
					settings.setProperty(name, field.getText());
				}

				public void removeUpdate(DocumentEvent e) {
					settings.setProperty(name, field.getText());
				}

				// Plain text fields send no attribute changes, so only insert and remove need to
				// copy the text.
				public void changedUpdate(DocumentEvent e) {
				}
			});
			panel.add(new JLabel(name));
			panel.add(field);
		}
		// Rows may be added after the panel is already visible, so layout must be redone.
		panel.revalidate();
	}

	public JPanel getPanel() {
		return panel;
	}
}
