package com.solvalio.pdf.support;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfObject;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.Area;
import java.security.SecureRandom;
import java.util.List;

/**
 * Small helpers for comparing, converting and formatting values.
 */
public class CharUtils {
	/**
	 * One shared generator for all identifiers.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Null-safe equality, ignoring case between two strings. A PDF name or string equals the
	 * string with its text.
	 */
	public static boolean isEqual(Object a, Object b) {
		// Only two Strings are compared ignoring case; mixed types go through same(), which is
		// case-sensitive.
		if (a instanceof String && b instanceof String)
			return ((String) a).equalsIgnoreCase((String) b);
		return same(a, b);
	}

	/**
	 * Identity and null are handled first; then a PDF object and a String compare through
	 * equalsString in either order, and anything else uses equals.
	 */
	private static boolean same(Object a, Object b) {
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		if (a instanceof PdfObject && b instanceof String)
			return ((PdfObject) a).equalsString((String) b);
		if (b instanceof PdfObject && a instanceof String)
			return ((PdfObject) b).equalsString((String) a);
		return a.equals(b);
	}

	/**
	 * The aliases below all call same() and so differ from isEqual: matches("Abc", "abc") is
	 * false, while isEqual("Abc", "abc") is true.
	 */
	public static boolean matches(Object a, Object b) {
		return same(a, b);
	}

	public static boolean sameValue(Object a, Object b) {
		return same(a, b);
	}

	public static boolean safeEquals(Object a, Object b) {
		return same(a, b);
	}

	public static boolean objectsEqual(Object a, Object b) {
		return same(a, b);
	}

	public static boolean objectEquals(Object a, Object b) {
		return same(a, b);
	}

	public static boolean areEqual(Object a, Object b) {
		return same(a, b);
	}

	public static boolean isSame(Object a, Object b) {
		return same(a, b);
	}

	public static boolean stringsEqual(Object a, Object b) {
		return same(a, b);
	}

	public static boolean equalStrings(Object a, Object b) {
		return same(a, b);
	}

	public static boolean stringEquals(Object a, Object b) {
		return same(a, b);
	}

	public static boolean equalsString(Object a, Object b) {
		return same(a, b);
	}

	public static boolean namesEqual(Object a, Object b) {
		return same(a, b);
	}

	public static boolean equalsNullSafe(Object a, Object b) {
		return same(a, b);
	}

	public static boolean equalsName(Object a, Object b) {
		return same(a, b);
	}

	public static boolean matchesName(Object a, Object b) {
		return same(a, b);
	}

	public static boolean nameEquals(Object a, Object b) {
		return same(a, b);
	}

	/**
	 * True for null, an empty string and a PDF string without bytes.
	 */
	public static boolean isEmpty(Object o) {
		if (o == null)
			return true;
		// A PDF string is empty by its byte count, not by its text.
		if (o instanceof PdfByteString)
			return ((PdfByteString) o).getBytes().length == 0;
		return o.toString().length() == 0;
	}

	public static boolean isNullOrEmpty(Object o) {
		return isEmpty(o);
	}

	/**
	 * True for null and for text made only of white space.
	 */
	public static boolean isBlank(Object o) {
		// isBlank(" ") is true, while isEmpty(" ") is false.
		return o == null || o.toString().trim().length() == 0;
	}

	public static String asString(Object o) {
		return o == null ? "" : o.toString();
	}

	public static String asValueString(Object o) {
		return asString(o);
	}

	public static String toString(Object o) {
		return asString(o);
	}

	public static String toStringValue(Object o) {
		// Unlike asString, null stays null.
		return o == null ? null : o.toString();
	}

	public static int toInt(PdfObject o) {
		return o == null ? 0 : o.intValue();
	}

	public static int toInt(String s) {
		// Parsed as a double and truncated toward zero: "3.9" gives 3, "-3.9" gives -3, and text
		// that is not a number gives 0.
		return (int) toDouble(s);
	}

	public static int getInt(PdfObject o) {
		return toInt(o);
	}

	public static int getInt(PdfObject o, int defaultValue) {
		return o == null ? defaultValue : o.intValue();
	}

	/**
	 * The number the text starts with; 0 when it starts with none.
	 */
	public static int intOr(Object o, int defaultValue) {
		try {
			// Integer.parseInt after trimming, so "12px" and "1.5" give defaultValue, as does
			// null, whose NullPointerException is a RuntimeException too.
			return Integer.parseInt(o.toString().trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public static double toDouble(PdfObject o) {
		return o == null ? 0 : o.doubleValue();
	}

	public static double toDouble(PdfObject o, double defaultValue) {
		return o == null ? defaultValue : o.doubleValue();
	}

	public static double toDouble(String s) {
		return toDoubleOrDefault(s, 0);
	}

	public static double toDoubleOrDefault(String s, double defaultValue) {
		try {
			// Null, empty and malformed text all land in the catch and give the default.
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	/**
	 * The number at the start of the text, as in "150%"; 0 when there is none.
	 */
	public static double parseNumber(Object o) {
		String s = asString(o).trim();
		int end = 0;
		// Takes digits and dots, and a minus sign only as the first character: "150%" gives 150,
		// "-2.5em" gives -2.5, "abc" gives 0, and "1.2.3" fails to parse and gives 0.
		while (end < s.length() && (Character.isDigit(s.charAt(end)) || s.charAt(end) == '.' || (end == 0 && s.charAt(0) == '-')))
			end++;
		return toDouble(s.substring(0, end));
	}

	public static float toFloat(Object o) {
		if (o instanceof PdfObject)
			return ((PdfObject) o).floatValue();
		if (o instanceof Number)
			return ((Number) o).floatValue();
		// Anything else is parsed from its text; null gives 0.
		return (float) toDouble(o == null ? null : o.toString());
	}

	public static float getFloat(PdfObject o) {
		return toFloat(o);
	}

	public static float[] toFloatArray(PdfArray array) throws com.solvalio.pdf.PDFException {
		if (array == null)
			return null;
		float[] values = new float[array.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = toFloat(array.getResolved(i));
		return values;
	}

	public static boolean toBoolean(PdfObject o, boolean defaultValue) {
		// Only a PdfBoolean counts; null or a number gives the default.
		return o instanceof PdfBoolean ? ((PdfBoolean) o).getValue() : defaultValue;
	}

	public static boolean getBoolean(PdfObject o, boolean defaultValue) {
		return toBoolean(o, defaultValue);
	}

	public static boolean isTrue(PdfObject o) {
		return toBoolean(o, false);
	}

	public static boolean isDigit(int ch) {
		return ch >= '0' && ch <= '9';
	}

	public static boolean isHexDigit(int ch) {
		return hexValue(ch) >= 0;
	}

	/**
	 * The value of a hex digit, or -1 for any other character.
	 */
	public static int hexValue(int ch) {
		if (ch >= '0' && ch <= '9')
			return ch - '0';
		if (ch >= 'a' && ch <= 'f')
			return ch - 'a' + 10;
		if (ch >= 'A' && ch <= 'F')
			return ch - 'A' + 10;
		return -1;
	}

	public static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		return sb.toString().toUpperCase();
	}

	/**
	 * Sixteen random bytes, as a document identifier.
	 */
	public static byte[] generateId() {
		byte[] id = new byte[16];
		RANDOM.nextBytes(id);
		return id;
	}

	/**
	 * A new unique name made of 32 hex digits.
	 */
	public static char[] newId() {
		// 16 bytes at two hex digits each give exactly 32 characters.
		return toHex(generateId()).toCharArray();
	}

	/**
	 * An identifier in the form of a UUID: 8-4-4-4-12 digits.
	 */
	public static String formatId(char[] id) {
		String s = new String(id).toLowerCase();
		// Needs at least 32 characters; an id from newId() fits exactly and gives 8, 4, 4, 4 and
		// 12 lower-case digits.
		return s.substring(0, 8) + "-" + s.substring(8, 12) + "-" + s.substring(12, 16) + "-" + s.substring(16, 20) + "-" + s.substring(20, 32);
	}

	/**
	 * Text with the XML special characters escaped; null gives the default.
	 */
	public static String encodeXml(String s, String defaultValue) {
		if (s == null)
			return defaultValue;
		// The ampersand is replaced first, so the entities added after it are not escaped again;
		// single quotes stay as they are.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * The part of the shape inside the clip; a null clip keeps the whole shape.
	 */
	public static Shape clip(Shape clip, Shape shape) {
		if (clip == null)
			return shape;
		Area area = new Area(shape);
		// The intersection of the two areas is exact but can cost more than clipBounds.
		area.intersect(new Area(clip));
		return area;
	}

	/**
	 * The bounds of the part of the shape inside the clip, from the two bounding boxes (cheaper
	 * than clip()); a null clip keeps the shape's bounds.
	 */
	public static Rectangle2D clipBounds(Shape clip, Shape shape) {
		Rectangle2D r = shape.getBounds2D();
		// When the boxes do not overlap, the result is an empty rectangle.
		return clip == null ? r : r.createIntersection(clip.getBounds2D());
	}

	/**
	 * An angle in degrees brought into 0 to 359.
	 */
	public static int normalizeAngle(int degrees) {
		int a = degrees % 360;
		// Java's % keeps the sign, so -90 stays -90 and becomes 270, while 450 gives 90.
		return a < 0 ? a + 360 : a;
	}

	/**
	 * Inserts every element of the source list into the target at the given index, in order.
	 */
	public static <T> void insertAll(List<T> target, List<? extends T> source, int index) {
		target.addAll(index, source);
	}

	/**
	 * The rotation of a form into a box: point is the form's size (the box size turned back by
	 * the angle; its signs may be negative), transform turns the form by the angle about its
	 * origin and shifts it into the box. A 90 degree turn of a 100x20 box gives point (20, -100)
	 * and the matrix [0 1 -1 0 100 0].
	 */
	public static TransformedPoint rotateRect(double angle, Rectangle2D box) {
		TransformedPoint tp = new TransformedPoint();
		tp.point = AffineTransform.getRotateInstance(-angle).transform(new Point2D.Double(box.getWidth(), box.getHeight()), null);
		AffineTransform rot = AffineTransform.getRotateInstance(angle);
		// The turned form is measured from a rectangle of the absolute size, and the translation
		// moves its bounds to the origin; concatenate makes the rotation apply first and the shift
		// second.
		Rectangle2D turned = rot.createTransformedShape(new Rectangle2D.Double(0, 0, Math.abs(tp.point.getX()), Math.abs(tp.point.getY()))).getBounds2D();
		tp.transform = AffineTransform.getTranslateInstance(-turned.getX(), -turned.getY());
		tp.transform.concatenate(rot);
		return tp;
	}

	/** The text of an XML element as a field value: "" for none. */
	public static String toText(String s) {
		return s == null ? "" : s;
	}

	/** A field name with its #xx escapes (two hex digits) decoded; null stays null. */
	public static String decodeName(String name) {
		if (name == null || name.indexOf('#') < 0)
			return name;
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// An escape needs two hex digits after '#', otherwise the '#' is kept: "A#20B" gives
			// "A B", while "A#2" and "#zz" stay unchanged.
			if (c == '#' && i + 2 < name.length() && isHexDigit(name.charAt(i + 1)) && isHexDigit(name.charAt(i + 2))) {
				sb.append((char) (hexValue(name.charAt(i + 1)) * 16 + hexValue(name.charAt(i + 2))));
				i += 2;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The transform from a page's user space (relative to its crop box origin) to display space:
	 * top-left origin, y down, turned clockwise by angle (radians), times scale. size is the
	 * display size. A 612x792 page at 90 degrees gives size (792, 612).
	 */
	public static PageTransform computePageTransform(double angle, double scale, double height, double width) {
		// Angles within 1e-9 of a multiple of 90 degrees use an exact quadrant rotation, so the
		// matrix has exact 0 and 1 entries and no rounding noise.
		int quadrants = (int) Math.round(angle / (Math.PI / 2));
		AffineTransform t = Math.abs(angle - quadrants * Math.PI / 2) < 1e-9 ? AffineTransform.getQuadrantRotateInstance(quadrants)
				: AffineTransform.getRotateInstance(angle);
		// Flips y about the page height first, so y' = height - y: the point (0, 0) maps to (0,
		// 792) on a page 792 high.
		t.concatenate(new AffineTransform(1, 0, 0, -1, 0, height));
		Rectangle2D b = t.createTransformedShape(new Rectangle2D.Double(0, 0, width, height)).getBounds2D();
		PageTransform pt = new PageTransform();
		pt.transform = AffineTransform.getScaleInstance(scale, scale);
		// The result is scale, then shift, then t, applied right to left: the rotated page bounds
		// are moved to the origin and then scaled.
		pt.transform.translate(-b.getX(), -b.getY());
		pt.transform.concatenate(t);
		pt.size = new Point2D.Double(b.getWidth() * scale, b.getHeight() * scale);
		return pt;
	}

	/**
	 * Takes height before width, like the four-argument form, with a scale of 1.
	 */
	public static PageTransform computePageTransform(double angle, double height, double width) {
		return computePageTransform(angle, 1, height, width);
	}

	/**
	 * The file path of a resource (such as /fonts/qutil.ttf) when it lies in a directory on the
	 * class path; the resource path itself otherwise.
	 */
	public static String resolvePath(String resource) {
		java.net.URL url = CharUtils.class.getResource(resource);
		// Only a file URL maps to a path; a resource inside a JAR gives the resource path back.
		if (url != null && "file".equals(url.getProtocol())) {
			try {
				return new java.io.File(url.toURI()).getPath();
			} catch (Exception e) {
				// A URL that cannot be turned into a URI also falls back to the resource path.
				return resource;
			}
		}
		return resource;
	}
}
