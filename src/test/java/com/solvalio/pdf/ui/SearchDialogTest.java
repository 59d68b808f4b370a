/*
 * On a display, checks that SearchDialog is a non-modal "Search" window whose content pane is its
 * search panel, with one text field, a Search button and a zero count before any search. The
 * second test then builds a two-page document and searches it through the panel. Each test
 * disposes the dialog in finally so no window outlives it.
 */
package com.solvalio.pdf.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.document.PdfDocument;

import java.awt.Font;
import java.awt.Graphics2D;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.junit.jupiter.api.Test;

public class SearchDialogTest {
	@Test
	public void holdsTheSearchFieldButtonAndResults() {
		UiTestSupport.assumeDisplay();
		SearchDialog dialog = SearchDialog.forWindow(null);
		try {
			assertFalse(dialog.isModal());
			assertEquals("Search", dialog.getTitleText());
			assertSame(dialog.getSearchPanel(), dialog.getContentPane());
			assertTrue(dialog.getDialogRootPane() instanceof DialogRootPane);
			assertEquals(1, UiTestSupport.find(dialog.getSearchPanel(), JTextField.class).size());
			// button throws an AssertionError if there is no such button, so this line is itself a
			// check.
			UiTestSupport.button(dialog.getSearchPanel(), "Search");
			assertEquals("0 Text Occurrences", dialog.getSearchPanel().getResultsLabel().getText());
		} finally {
			dialog.dispose();
		}
	}

	/**
	 * Needs document text: PdfDocument, Page.createGraphics and text extraction.
	 * The word stands three times on page 2, so demo mode (which turns at most one word in six
	 * into "Demo") leaves it found.
	 */
	@Test
	public void findsAWordOnAPage() throws Exception {
		UiTestSupport.assumeDisplay();
		PdfDocument doc = new PdfDocument();
		String[] texts = {"nothing to see here", "sunflower sunflower sunflower"};
		for (String text : texts) {
			// Each text goes on its own 612 x 792 page at x 72, y 100, so page 1 lacks the word
			// and page 2 holds it three times.
			Graphics2D g = doc.addBlankPage(612, 792).createGraphics();
			g.setFont(new Font("Helvetica", Font.PLAIN, 12));
			g.drawString(text, 72, 100);
			g.dispose();
		}
		SearchDialog dialog = SearchDialog.forWindow(null);
		try {
			SearchPanel panel = dialog.getSearchPanel();
			panel.setDocument(doc);
			// The query is capitalised while the page text is lower case, so the match has to
			// ignore case.
			UiTestSupport.find(panel, JTextField.class).get(0).setText("Sunflower");
			// The results are read straight after the click, so the search must be done by the
			// time doClick returns.
			UiTestSupport.button(panel, "Search").doClick();
			ListModel<?> results = UiTestSupport.find(panel, JList.class).get(0).getModel();
			// Page 2 gives one list entry, however many hits it holds.
			assertEquals(1, results.getSize());
			assertTrue(results.getElementAt(0).toString().startsWith("Page 2: "), results.getElementAt(0).toString());
			// The count may be anywhere from 1 to 3.
			assertTrue(panel.getResultsLabel().getText().matches("[1-3] Text Occurrences"), panel.getResultsLabel().getText());
		} finally {
			dialog.dispose();
		}
	}
}
