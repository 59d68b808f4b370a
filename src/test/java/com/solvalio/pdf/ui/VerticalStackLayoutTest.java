/*
 * Checks VerticalStackLayout's preferred size and child placement for two visible labels around a
 * hidden one.
 */
package com.solvalio.pdf.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

public class VerticalStackLayoutTest {
	private static JLabel label(int w, int h) {
		JLabel l = new JLabel();
		l.setPreferredSize(new Dimension(w, h));
		return l;
	}

	@Test
	public void stacksVisibleChildrenWithGaps() {
		JPanel panel = new JPanel(new VerticalStackLayout(0, 4, 5));
		JLabel a = label(80, 20);
		JLabel hidden = label(300, 300);
		hidden.setVisible(false);
		JLabel b = label(40, 30);
		panel.add(a);
		panel.add(hidden);
		panel.add(b);
		// The hidden label is left out: width 80 + 4 + 4 = 88, height 5 + 20 + 5 + 30 + 5 = 65.
		assertEquals(new Dimension(88, 65), panel.getPreferredSize());

		panel.setSize(200, 100);
		panel.doLayout();
		// Mode 0 centres each child: a at (200 - 80) / 2 = 60 and b at (200 - 40) / 2 = 80. b's y
		// is 5 + 20 + 5 = 30.
		assertEquals(60, a.getX());
		assertEquals(5, a.getY());
		assertEquals(80, b.getX());
		assertEquals(30, b.getY());

		((VerticalStackLayout) panel.getLayout()).setMode(10);
		panel.doLayout();
		// Mode 10 puts b at the left inset of 4 instead.
		assertEquals(4, b.getX());
	}
}
