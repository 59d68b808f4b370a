/*
 * Loads the sides a printer supports into the combo box and checks the booklet modes offered, the
 * mode chosen by default and the Sides value asked of the printer for each orientation.
 */
package com.solvalio.pdf.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solvalio.pdf.support.BookletLayout;

import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.Sides;

import org.junit.jupiter.api.Test;

public class SidesComboBoxTest {
	@Test
	public void duplexPrinterOffersBothSidesFirst() {
		SidesComboBox box = new SidesComboBox();
		// A printer offering a two-sided value gets three choices, with Both Sides first and
		// selected.
		box.loadSides(new Sides[] {Sides.ONE_SIDED, Sides.TWO_SIDED_LONG_EDGE});
		assertEquals(3, box.getItemCount());
		assertEquals("Both Sides", box.getItemAt(0));
		assertEquals("Front Only", box.getItemAt(1));
		assertEquals("Back Only", box.getItemAt(2));
		assertSame(BookletLayout.BOTH_SIDES, box.getSelectedMode());
		assertEquals(Sides.TWO_SIDED_LONG_EDGE, box.getSidesFor(OrientationRequested.PORTRAIT));
		// Landscape asks for short-edge binding although the printer listed only long edge; the
		// edge follows the orientation.
		assertEquals(Sides.TWO_SIDED_SHORT_EDGE, box.getSidesFor(OrientationRequested.LANDSCAPE));

		box.setSelectedIndex(2);
		assertSame(BookletLayout.BACK_ONLY, box.getSelectedMode());
		// Printing only the back of the sheets asks the printer for one-sided printing.
		assertEquals(Sides.ONE_SIDED, box.getSidesFor(OrientationRequested.PORTRAIT));
	}

	@Test
	public void simplexPrinterOffersOneSideOnly() {
		SidesComboBox box = new SidesComboBox();
		// With only ONE_SIDED, Both Sides is left out and Front Only becomes the default.
		box.loadSides(new Sides[] {Sides.ONE_SIDED});
		assertEquals(2, box.getItemCount());
		assertSame(BookletLayout.FRONT_ONLY, box.getSelectedMode());
	}
}
