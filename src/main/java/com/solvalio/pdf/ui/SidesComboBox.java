/*
 * Combo box for choosing which sheet sides to print: "both sides", offered only when the printer
 * supports a two-sided mode, then "front only" and "back only". The selection maps to a booklet
 * side mode and to a print Sides value.
 */
package com.solvalio.pdf.ui;

import com.solvalio.pdf.support.BookletLayout;
import com.solvalio.pdf.support.Localizer;

import java.util.Arrays;
import java.util.List;

import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.Sides;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class SidesComboBox extends JComboBox {
	private static final String FRONT_ONLY = Localizer.instance.getString("FrontOnly");
	private static final String BACK_ONLY = Localizer.instance.getString("BackOnly");
	private static final String BOTH_SIDES = Localizer.instance.getString("BothSides");

	public void loadSides(Sides[] supported) {
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		
		List<Sides> supportedList = Arrays.asList(supported);
		if (supportedList.contains(Sides.TWO_SIDED_LONG_EDGE) || supportedList.contains(Sides.TWO_SIDED_SHORT_EDGE)) {
			model.addElement(BOTH_SIDES);
		}
		model.addElement(FRONT_ONLY);
		model.addElement(BACK_ONLY);
		
		setModel(model);
	}
	
	public BookletLayout.SideMode getSelectedMode() {
		// Compares by reference against the localized constants that loadSides puts in the model.
		// Any other item, or no selection at all, counts as both sides.
		if (getSelectedItem() == FRONT_ONLY) {
			return BookletLayout.FRONT_ONLY;
		} else if (getSelectedItem() == BACK_ONLY) {
			return BookletLayout.BACK_ONLY;
		} else {
			return BookletLayout.BOTH_SIDES;
		}
	}
	
	public Sides getSidesFor(OrientationRequested orientation) {
		if (getSelectedItem() == BOTH_SIDES) {
			// Portrait turns over on the long edge and any other orientation on the short edge;
			// front only and back only both print one-sided.
			if (orientation == OrientationRequested.PORTRAIT)
				return Sides.TWO_SIDED_LONG_EDGE;
			else
				return Sides.TWO_SIDED_SHORT_EDGE;
		}
		return Sides.ONE_SIDED;
	}
}
