/*
 * Adds five tagged buttons to a ButtonBarPanel, lays it out and checks that their left-to-right
 * order matches the order MigLayout's PlatformDefaults gives for those tags on the running
 * platform. Sorting once by x and once by each letter's index in the order string must give the
 * same list.
 */
package com.solvalio.pdf.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JButton;

import net.miginfocom.layout.PlatformDefaults;

import org.junit.jupiter.api.Test;

public class ButtonBarPanelTest {
	@Test
	public void buttonsTakeThePlatformOrderOfTheirTags() {
		ButtonBarPanel bar = ButtonBarPanel.create();
		final String order = PlatformDefaults.getButtonOrder();
		// MigLayout's letters for the tags: B back, X next, I finish, C cancel, H help.
		String[] labels = {"Finish", "Cancel", "Next", "Back", "Help"};
		String[] tags = {ButtonBarPanel.FINISHED_TAG, ButtonBarPanel.CANCEL_TAG, ButtonBarPanel.NEXT_TAG, ButtonBarPanel.BACK_TAG, ButtonBarPanel.HELP_TAG};
		// letters[i] pairs with labels[i] and tags[i]. Each button carries its letter as a client
		// property so the comparator can look it up.
		final String letters = "ICXBH";
		List<JButton> buttons = new ArrayList<JButton>();
		for (int i = 0; i < labels.length; i++) {
			JButton b = new JButton(labels[i]);
			b.putClientProperty("letter", Character.valueOf(letters.charAt(i)));
			bar.addButton(b, tags[i]);
			buttons.add(b);
		}
		// A fixed size and a direct doLayout give the buttons their x positions without showing
		// the panel.
		bar.setSize(700, 50);
		bar.doLayout();

		List<JButton> byPlatform = new ArrayList<JButton>(buttons);
		Collections.sort(byPlatform, new Comparator<JButton>() {
			public int compare(JButton a, JButton b) {
				// The Character unboxes into indexOf(int). A letter missing from the order string
				// gets -1 and sorts first.
				return order.indexOf((Character) a.getClientProperty("letter")) - order.indexOf((Character) b.getClientProperty("letter"));
			}
		});
		List<JButton> byPosition = new ArrayList<JButton>(buttons);
		Collections.sort(byPosition, new Comparator<JButton>() {
			public int compare(JButton a, JButton b) {
				return a.getX() - b.getX();
			}
		});
		// List equality compares element by element, so any button out of place fails the test.
		assertEquals(byPlatform, byPosition);
	}
}
