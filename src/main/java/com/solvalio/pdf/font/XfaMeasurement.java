/*
 * Static converter from XFA measurement strings to millimetres.
 */
package com.solvalio.pdf.font;

/**
 * XFA measurements such as "10mm", "0.5in" or "12pt". A number without a unit is in inches.
 */
public final class XfaMeasurement {
	private XfaMeasurement() {
	}

	/** The measurement in millimetres; 0 when it is missing or not a number. */
	public static double toMillimeters(String m) {
		if (m == null)
			return 0;
		m = m.trim();
		int i = 0;
		// Scans the leading run of digits, signs and points; the rest, trimmed and lower-cased, is
		// the unit. For "0.5in" the scan stops at index 3, v is 0.5 and the unit is "in".
		while (i < m.length() && (Character.isDigit(m.charAt(i)) || "+-.".indexOf(m.charAt(i)) >= 0))
			i++;
		double v;
		try {
			v = Double.parseDouble(m.substring(0, i));
		} catch (NumberFormatException e) {
			// Also reached when no number precedes the unit, as in "mm" or a blank string, because
			// parseDouble of an empty string throws.
			return 0;
		}
		String unit = m.substring(i).trim().toLowerCase();
		if (unit.equals("mm")) //$NON-NLS-1$
			return v;
		if (unit.equals("cm")) //$NON-NLS-1$
			return v * 10;
		if (unit.equals("pt")) //$NON-NLS-1$
			return v * 25.4 / 72;
		// "mp" counts as a thousandth of a point: 72000 mp make 25.4 mm.
		if (unit.equals("mp")) //$NON-NLS-1$
			return v * 25.4 / 72000;
		// Any other unit, including none or an unknown one, is read as inches: "2" gives 50.8.
		return v * 25.4;
	}
}
