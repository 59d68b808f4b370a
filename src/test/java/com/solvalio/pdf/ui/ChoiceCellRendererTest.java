/*
 * Checks that the renderer shows the label paired with a value by its position in the two lists,
 * and falls back to the value's own text, here "3", for a value not listed.
 */
package com.solvalio.pdf.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.jupiter.api.Test;

public class ChoiceCellRendererTest {
	@Test
	public void showsTheLabelOfAValue() {
		ChoiceCellRenderer renderer = new ChoiceCellRenderer(Arrays.asList(1, 2), Arrays.asList("One", "Two"));
		JList<Integer> list = new JList<Integer>();
		assertEquals("Two", ((JLabel) renderer.getListCellRendererComponent(list, 2, 0, false, false)).getText());
		assertEquals("3", ((JLabel) renderer.getListCellRendererComponent(list, 3, 0, false, false)).getText());
	}
}
