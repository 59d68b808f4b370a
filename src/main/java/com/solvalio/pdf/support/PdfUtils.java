/*
 * Converts between PDF arrays and strings and java.awt geometry and java.util dates. Rectangles
 * turn between PDF space, with y up, and Java space, with y down from the top of a page. Dates are
 * formatted and read in the PDF D: form with a zone offset. Dash arrays are checked against the
 * PDF rules.
 */
package com.solvalio.pdf.support;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.RealNumber;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Conversions between PDF values and Java values: rectangles, matrices and dates.
 */
public class PdfUtils {
	/**
	 * A PDF rectangle [llx lly urx ury] as a rectangle in PDF coordinates. The corners may come in
	 * any order.
	 */
	public static Rectangle2D.Double toRectangle(PdfArray array) throws PDFException {
		if (array == null || array.size() < 4)
			return null;
		// Example: [100 200 50 20] gives x 50, y 20, width 50, height 180.
		double x1 = array.getResolved(0).doubleValue(), y1 = array.getResolved(1).doubleValue();
		double x2 = array.getResolved(2).doubleValue(), y2 = array.getResolved(3).doubleValue();
		return new Rectangle2D.Double(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
	}

	/**
	 * A PDF rectangle as a rectangle in Java coordinates, whose y axis points down from the top of
	 * a page of the given height.
	 */
	public static Rectangle2D toRectangle(PdfArray array, double pageHeight) throws PDFException {
		Rectangle2D.Double r = toRectangle(array);
		if (r != null)
			r.y = pageHeight - r.y - r.height;
		return r;
	}

	public static PdfArray toPdfArray(Rectangle2D rect) {
		PdfArray array = new PdfArray();
		array.add(new RealNumber(rect.getMinX()));
		array.add(new RealNumber(rect.getMinY()));
		array.add(new RealNumber(rect.getMaxX()));
		array.add(new RealNumber(rect.getMaxY()));
		return array;
	}

	/**
	 * A rectangle in Java coordinates of a page of the given height as a PDF rectangle.
	 */
	public static PdfArray toPdfArray(Rectangle2D rect, double pageHeight) {
		// The inverse of the two-argument toRectangle: the PDF lower edge is the page height minus
		// the Java bottom edge.
		return toPdfArray(new Rectangle2D.Double(rect.getX(), pageHeight - rect.getMaxY(), rect.getWidth(), rect.getHeight()));
	}

	/**
	 * The matrix [a b c d e f] of the transform.
	 */
	public static PdfArray toPdfMatrix(AffineTransform at) {
		double[] m = new double[6];
		at.getMatrix(m);
		PdfArray array = new PdfArray();
		for (int i = 0; i < 6; i++)
			array.add(new RealNumber(m[i]));
		return array;
	}

	/**
	 * A dash array is valid when no entry is negative and not all entries are zero; an empty one
	 * is a solid line.
	 */
	public static boolean isValidDashArray(float[] dashes) {
		if (dashes == null)
			return false;
		// An empty array starts out valid; otherwise at least one positive entry is needed, so [0
		// 0] fails and [3 0] passes.
		boolean nonZero = dashes.length == 0;
		for (int i = 0; i < dashes.length; i++) {
			if (dashes[i] < 0)
				return false;
			if (dashes[i] > 0)
				nonZero = true;
		}
		return nonZero;
	}

	/**
	 * The date as a PDF date string D:YYYYMMDDHHmmSS+HH'mm'.
	 */
	public static PdfByteString toPdfDate(Date date) {
		Calendar c = new GregorianCalendar();
		c.setTime(date);
		// Both values are in milliseconds, and DST is included so the offset matches the local
		// time written.
		int offset = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
		// Example: an offset of 19800000 ms gives 5 hours and 30 minutes, so "+05'30'"; a zero
		// offset gives "Z".
		String zone = offset == 0 ? "Z" : (offset > 0 ? "+" : "-") + two(Math.abs(offset) / 3600000) + "'"
				+ two(Math.abs(offset) / 60000 % 60) + "'";
		return new PdfByteString("D:" + c.get(Calendar.YEAR) + two(c.get(Calendar.MONTH) + 1) + two(c.get(Calendar.DAY_OF_MONTH))
				+ two(c.get(Calendar.HOUR_OF_DAY)) + two(c.get(Calendar.MINUTE)) + two(c.get(Calendar.SECOND)) + zone);
	}

	private static String two(int n) {
		return n < 10 ? "0" + n : Integer.toString(n);
	}

	/**
	 * Reads a PDF date (D:YYYYMMDDHHmmSSOHH'mm', every part after the year optional). Returns null
	 * when the text is not a date.
	 */
	public static Date parseDate(String text) {
		if (text == null)
			return null;
		String s = text.trim();
		if (s.startsWith("D:"))
			s = s.substring(2);
		try {
			// Fields left unread keep these defaults, so text with only a year gives January 1 at
			// midnight.
			int[] parts = { 0, 1, 1, 0, 0, 0 };
			int[] widths = { 4, 2, 2, 2, 2, 2 };
			int pos = 0;
			// Reads fixed-width fields while enough characters remain and each field starts with a
			// digit, so a short or non-digit tail ends the date part.
			for (int i = 0; i < parts.length && pos + widths[i] <= s.length() && Character.isDigit(s.charAt(pos)); i++) {
				parts[i] = Integer.parseInt(s.substring(pos, pos + widths[i]));
				pos += widths[i];
			}
			// Without four year digits the text is not a date.
			if (pos < 4)
				return null;
			TimeZone zone = TimeZone.getDefault();
			if (pos < s.length()) {
				char sign = s.charAt(pos);
				if (sign == 'Z') {
					zone = TimeZone.getTimeZone("GMT");
				} else if (sign == '+' || sign == '-') {
					// Apostrophes are dropped, so "+05'30'" becomes "0530" and gives the zone
					// GMT+05:30; missing minutes count as 0.
					String rest = s.substring(pos + 1).replace("'", "");
					int hours = rest.length() >= 2 ? Integer.parseInt(rest.substring(0, 2)) : 0;
					int minutes = rest.length() >= 4 ? Integer.parseInt(rest.substring(2, 4)) : 0;
					zone = TimeZone.getTimeZone("GMT" + sign + two(hours) + ":" + two(minutes));
				}
			}
			Calendar c = new GregorianCalendar(zone);
			// Clears all fields, milliseconds included, so only the parsed parts and the defaults
			// shape the result.
			c.clear();
			c.set(parts[0], parts[1] - 1, parts[2], parts[3], parts[4], parts[5]);
			return c.getTime();
		} catch (NumberFormatException x) {
			// Reached when a field starts with a digit but holds other characters, or the offset
			// is not numeric.
			return null;
		}
	}
}
