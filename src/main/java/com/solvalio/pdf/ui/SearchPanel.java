/*
 * Enter in the field and the Search button share one listener, which runs search on the trimmed
 * text. search empties the page list, counts whole-word, case-insensitive matches page by page
 * from the document's word lists, lists each page that has any, then rewrites the total label.
 */
package com.solvalio.pdf.ui;

import com.solvalio.catalog.BaseDocument;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.support.Localizer;
import com.solvalio.pdf.support.MessageDialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Searches the document for a word: a search field, a Search button, the list of the pages
 * where the word occurs with the count on each, and the total count. Words match whole and
 * ignoring case.
 */
public class SearchPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private final JTextField searchField = new JTextField(20);
	private final DefaultListModel<String> results = new DefaultListModel<String>();
	private final JLabel resultsLabel = new JLabel();
	private BaseDocument document;

	public SearchPanel() {
		super(new MigLayout("fill")); //$NON-NLS-1$
		JButton searchButton = new JButton(Localizer.instance.getString("Search")); //$NON-NLS-1$
		ActionListener search = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				search(searchField.getText().trim());
			}
		};
		searchField.addActionListener(search);
		searchButton.addActionListener(search);
		// In the MigLayout, the field grows across the first row beside the button, the list spans
		// both columns and takes the free space, and the label sits below it.
		add(searchField, "growx"); //$NON-NLS-1$
		add(searchButton, "wrap"); //$NON-NLS-1$
		add(new JScrollPane(new JList<String>(results)), "span, grow, wrap"); //$NON-NLS-1$
		add(resultsLabel, "span"); //$NON-NLS-1$
	}

	/**
	 * The document searched; null searches nothing.
	 */
	public void setDocument(BaseDocument document) {
		this.document = document;
	}

	public JLabel getResultsLabel() {
		return resultsLabel;
	}

	private void search(String word) {
		results.clear();
		int total = 0;
		// A null document or an empty word leaves the list empty and shows a total of 0.
		if (document != null && word.length() > 0) {
			try {
				for (int i = 0; i < document.getPageCount(); i++) {
					int count = 0;
					for (String w : document.getWordsOnPage(i)) {
						if (w.equalsIgnoreCase(word))
							count++;
					}
					if (count > 0)
						results.addElement(MessageFormat.format(Localizer.instance.getString("PageOccurrences"), i + 1, count)); //$NON-NLS-1$
					total += count;
				}
			} catch (PDFException e) {
				MessageDialogs.showError(this, Localizer.instance.getString("Search"), e.getMessage(), e); //$NON-NLS-1$
			}
		}
		resultsLabel.setText(total + " " + Localizer.instance.getString("TextOccurrences")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
