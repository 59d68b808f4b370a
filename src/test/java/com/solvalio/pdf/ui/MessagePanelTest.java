/*
 * Checks the panel's two children: a label whose text turns line breaks into HTML breaks, and a
 * check box with default or given text. isShowAgain stays true until the box is clicked.
 */
package com.solvalio.pdf.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

public class MessagePanelTest {
	@Test
	public void holdsTheMessageAndTheDontShowAgainBox() {
		MessagePanel panel = new MessagePanel("First line\nSecond line");
		assertEquals(2, panel.getComponentCount());
		assertEquals("<html>First line<br>Second line</html>", ((JLabel) panel.getComponent(0)).getText());
		assertSame(panel.getDontShowAgainBox(), panel.getComponent(1));
		assertEquals("Don't show this dialog again", panel.getDontShowAgainBox().getText());
		assertTrue(panel.isShowAgain());
		// doClick toggles the box as a user click would, which turns isShowAgain false.
		panel.getDontShowAgainBox().doClick();
		assertFalse(panel.isShowAgain());
	}

	@Test
	public void checkBoxTextCanBeGiven() {
		assertEquals("Never again", new MessagePanel("Hi", "Never again").getDontShowAgainBox().getText());
	}
}
