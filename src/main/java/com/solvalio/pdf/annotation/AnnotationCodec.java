/*
 * Stateless helpers that work in both directions between PDF dictionaries and XFDF nodes. The
 * parse and build methods turn XFDF attribute text into PDF arrays, integers and dictionaries. The
 * format and writeProperty methods turn PDF values into attribute text or child elements. Colors,
 * flags and border styles each have a matching pair, and readAppearance and readStreamData load
 * appearance forms and embedded stream data.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.core.form.CatalogForm;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.common.Appearance;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.RealNumber;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.xml.RenderState;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Converts annotation values between their PDF form (dictionary entries) and their XFDF form
 * (attributes and elements): colors, flags, border styles, number lists, appearances.
 */
public class AnnotationCodec {
	/**
	 * US symbols keep the decimal point a dot in any locale. At most four decimals are written and
	 * trailing zeros are dropped: 2.0 gives 2, and 3.14159 gives 3.1416.
	 */
	public static final DecimalFormat NUMBER_FORMAT = new DecimalFormat("0.####", new DecimalFormatSymbols(Locale.US));

	/** XFDF flag names by bit, from bit 1 (value 1) up. */
	private static final String[] FLAG_NAMES = { "invisible", "hidden", "print", "nozoom", "norotate", "noview", "readonly", "locked", "togglenoview", "lockedcontents" };

	/**
	 * Pairs of PDF style code and XFDF name: each even index holds a code, and the odd index after
	 * it holds its name.
	 */
	private static final String[] STYLE_NAMES = { "S", "solid", "D", "dash", "B", "bevelled", "I", "inset", "U", "underline" };

	/**
	 * The color as a PDF color array in its own color space: 1 (gray), 3 (RGB) or 4 (CMYK)
	 * components.
	 */
	public static PdfArray encodeColor(Color c) {
		PdfArray a = new PdfArray();
		// Components are in the color's own space and without alpha, so an sRGB color gives 3
		// numbers.
		float[] comps = c.getColorComponents(null);
		for (int i = 0; i < comps.length; i++)
			a.add(new RealNumber(comps[i]));
		return a;
	}

	/**
	 * The color of a PDF color array; an empty or missing array (transparent) gives null.
	 */
	public static Color decodeColor(PdfArray a) throws PDFException {
		if (a == null)
			return null;
		// The component count picks the color space: 1 is gray, 3 is RGB, 4 is CMYK, and any other
		// count gives null.
		switch (a.size()) {
		case 1:
			float g = clamp(a.getResolved(0));
			return new Color(g, g, g);
		case 3:
			return new Color(clamp(a.getResolved(0)), clamp(a.getResolved(1)), clamp(a.getResolved(2)));
		case 4:
			// CMYK is converted without a profile: each RGB part is (1 - ink) times (1 - K). So [1
			// 0 0 0] gives cyan (0, 1, 1), and a K of 1 gives black.
			float k = 1 - clamp(a.getResolved(3));
			return new Color((1 - clamp(a.getResolved(0))) * k, (1 - clamp(a.getResolved(1))) * k, (1 - clamp(a.getResolved(2))) * k);
		default:
			return null;
		}
	}

	private static float clamp(PdfObject o) {
		// The float Color constructor rejects values outside 0 to 1, so out-of-range entries are
		// clamped; for example, 1.2 becomes 1.
		return Math.max(0f, Math.min(1f, CharUtils.toFloat(o)));
	}

	/** "#RRGGBB" */
	public static String formatColor(Color c) {
		// Alpha is dropped; for example, orange (255, 128, 0) gives #FF8000.
		return String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
	}

	/** The RGB color array of an XFDF color "#RRGGBB"; null when it is not one. */
	public static PdfArray parseColor(String s) {
		// Shorter or unprefixed text gives null. Only the six digits after # are read, so an alpha
		// suffix as in #FF000080 is ignored, and non-hex digits throw NumberFormatException.
		if (s == null || !s.startsWith("#") || s.length() < 7)
			return null;
		int rgb = Integer.parseInt(s.substring(1, 7), 16);
		// For example, #FF8000 gives the RGB array [1, 0.502, 0].
		return encodeColor(new Color(rgb));
	}

	/** Writes text as a child element with the given name, as XFDF holds contents and styles. */
	public static void writeProperty(RenderState node, String name, String text) {
		if (text != null) {
			RenderState child = new RenderState(name);
			child.setText(text);
			node.addChild(child);
		}
	}

	/** Writes a color as an attribute "#RRGGBB". */
	public static void writeProperty(RenderState node, String name, Color c) {
		if (c != null)
			node.setAttribute(name, formatColor(c));
	}

	/** Writes numbers as an attribute, separated by commas. */
	public static void writeProperty(RenderState node, String name, PdfArray numbers) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < numbers.size(); i++) {
			if (i > 0)
				sb.append(',');
			// Each entry goes through NUMBER_FORMAT, so [0 0 100.5 20] is written as 0,0,100.5,20;
			// an empty array writes an empty attribute.
			sb.append(NUMBER_FORMAT.format(CharUtils.toDouble(numbers.get(i))));
		}
		node.setAttribute(name, sb.toString());
	}

	/** The XFDF flags of an annotation: names of the set bits, separated by commas. */
	public static String formatFlags(PdfAnnotation annot) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < FLAG_NAMES.length; i++) {
			// Index i stands for bit value 1 << i, so flags 6 give hidden,print; bits above the
			// ten known names are not written.
			if ((annot.getFlags() & (1 << i)) != 0) {
				if (sb.length() > 0)
					sb.append(',');
				sb.append(FLAG_NAMES[i]);
			}
		}
		return sb.toString();
	}

	public static PdfInteger parseFlags(String s) {
		int flags = 0;
		// Names are split at commas or whitespace and matched case-insensitively, and unknown
		// names add nothing. So print, ReadOnly gives 4 | 64 = 68; s must not be null.
		for (String name : s.split("[,\\s]+"))
			for (int i = 0; i < FLAG_NAMES.length; i++)
				if (FLAG_NAMES[i].equalsIgnoreCase(name))
					flags |= 1 << i;
		return new PdfInteger(flags);
	}

	/** The XFDF style name of a border style dictionary (S entry); solid by default. */
	public static String styleName(PdfDictionary bs) throws PDFException {
		PdfObject s = bs.getResolved("S");
		if (s != null)
			for (int i = 0; i < STYLE_NAMES.length; i += 2)
				if (STYLE_NAMES[i].equals(s.asString()))
					return STYLE_NAMES[i + 1];
		// Reached when S is missing or is not one of the five codes.
		return "solid";
	}

	/**
	 * A border style dictionary (BS) from the XFDF style, width and dashes attributes; null when
	 * all are absent. The cloudy style has no S of its own: it is a border effect (BE).
	 */
	public static PdfDictionary buildBorderStyle(String style, String width, String dashes) {
		if (style == null && width == null && dashes == null)
			return null;
		PdfDictionary bs = new PdfDictionary();
		if (width != null)
			bs.put("W", new RealNumber(CharUtils.toDouble(width)));
		// Matches the XFDF name at odd indexes and stores the code just before it. A style such as
		// cloudy, or any unknown name, leaves S out; for example, style dash with width 2 gives W
		// 2 and S /D.
		for (int i = 1; style != null && i < STYLE_NAMES.length; i += 2)
			if (STYLE_NAMES[i].equals(style))
				bs.put("S", new PdfName(STYLE_NAMES[i - 1]));
		if (dashes != null)
			bs.put("D", parseRect(dashes));
		return bs;
	}

	/** The stroke of a border style dictionary: its width and, for style D, its dashes. */
	public static BasicStroke decodeBorderStyle(PdfDictionary bs) throws PDFException {
		// Width is 1 when W is missing.
		float width = bs.getResolved("W") != null ? CharUtils.toFloat(bs.getResolved("W")) : 1f;
		PdfObject d = bs.getResolved("D");
		PdfObject s = bs.getResolved("S");
		float[] dash = null;
		// Dashes apply only for style D; a D array under any other style is ignored and the line
		// is solid.
		if (s != null && s.equalsString("D")) {
			// A missing or empty dash array under style D falls back to 3 on, 3 off.
			dash = d instanceof PdfArray && ((PdfArray) d).size() > 0 ? CharUtils.toFloatArray((PdfArray) d) : new float[] { 3 };
			// A dash array of zeros cannot be drawn.
			float sum = 0;
			for (int i = 0; i < dash.length; i++)
				sum += dash[i];
			// With null dashes, BasicStroke draws a solid line instead of throwing on all-zero
			// lengths.
			if (sum <= 0)
				dash = null;
		}
		// Butt caps, miter joins, miter limit 10 and dash phase 0.
		return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f);
	}

	/** A border style dictionary for a stroke: width, dashes, and style S, D or U. */
	public static PdfDictionary createBorderStyle(BasicStroke stroke, boolean underline) {
		PdfDictionary bs = new PdfDictionary();
		bs.put("Type", new PdfName("Border"));
		bs.put("W", new RealNumber(stroke.getLineWidth()));
		float[] dash = stroke.getDashArray();
		// Underline wins over dashes, so a dashed underline stroke gets S /U yet still carries its
		// D array.
		bs.put("S", new PdfName(underline ? "U" : dash != null ? "D" : "S"));
		if (dash != null) {
			PdfArray d = new PdfArray();
			for (int i = 0; i < dash.length; i++)
				d.add(new RealNumber(dash[i]));
			bs.put("D", d);
		}
		return bs;
	}

	/** A border effect dictionary (BE): style, such as C for cloudy, and intensity. */
	public static PdfDictionary createBorderEffect(String style, double intensity) {
		PdfDictionary be = new PdfDictionary();
		be.put("S", new PdfName(style));
		be.put("I", new RealNumber(intensity));
		return be;
	}

	/** The numbers of an XFDF number list (rect, coords, vertices, dashes), split at , ; or space. */
	public static PdfArray parseRect(String s) {
		PdfArray a = new PdfArray();
		// Null gives an empty array. Trimming and skipping empty pieces keep stray separators from
		// adding zeros, so 0, 0;100 50 gives [0 0 100 50].
		if (s != null)
			for (String n : s.trim().split("[,;\\s]+"))
				if (n.length() > 0)
					a.add(new RealNumber(CharUtils.toDouble(n)));
		return a;
	}

	/** The point of an XFDF "x,y" value; null when it is absent. */
	public static Point2D parsePoint(String s) {
		PdfArray a = parseRect(s);
		// Numbers after the first two are ignored.
		if (a.size() < 2)
			return null;
		return new Point2D.Double(CharUtils.toDouble(a.get(0)), CharUtils.toDouble(a.get(1)));
	}

	/**
	 * Reads the normal, rollover and down appearances of an AP dictionary; each is a form or a
	 * table of forms by appearance state.
	 */
	public static Appearance readAppearance(PdfDictionary ap, FontLoader doc, PdfResources res) throws PDFException {
		// The normal form goes into the constructor. Rollover and down are set afterwards and stay
		// null when their keys are absent or hold no forms.
		Appearance a = new Appearance(readForms(ap.getResolved("N"), doc, res));
		a.setRollover(readForms(ap.getResolved("R"), doc, res));
		a.setDown(readForms(ap.getResolved("D"), doc, res));
		return a;
	}

	private static Object readForms(PdfObject o, FontLoader doc, PdfResources res) throws PDFException {
		// A single stream is one form for all states, while a dictionary maps each appearance
		// state name to its form.
		if (o instanceof PdfStream)
			return new CatalogForm((PdfStream) o, res, doc);
		if (o instanceof PdfDictionary) {
			Hashtable<String, CatalogForm> states = new Hashtable<String, CatalogForm>();
			PdfDictionary d = (PdfDictionary) o;
			for (Enumeration<String> e = d.keys(); e.hasMoreElements();) {
				String state = e.nextElement();
				PdfObject s = d.getResolved(state);
				// Entries that do not resolve to a stream are skipped, so a state can be missing
				// from the table.
				if (s instanceof PdfStream)
					states.put(state, new CatalogForm((PdfStream) s, res, doc));
			}
			return states;
		}
		// Anything else, including a missing entry, reads as no appearance.
		return null;
	}

	/**
	 * Fills a stream from an XFDF data element (hex or base64 text, optionally with a filter).
	 */
	public static void readStreamData(RenderState data, PdfStream stream) throws PDFException {
		// Whitespace is removed first so that line-wrapped data decodes; missing text reads as
		// empty and yields no bytes.
		String text = data.getText() == null ? "" : data.getText().replaceAll("\\s", "");
		byte[] bytes;
		if ("base64".equalsIgnoreCase(data.getAttribute("encoding"))) {
			bytes = java.util.Base64.getDecoder().decode(text);
		} else {
			// Hex text gives one byte per two digits, and a trailing odd digit is dropped: ABC
			// yields the single byte 0xAB. Non-hex digits throw NumberFormatException.
			bytes = new byte[text.length() / 2];
			for (int i = 0; i < bytes.length; i++)
				bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		// With a filter attribute, the bytes are handed over as data encoded with that filter;
		// otherwise setRawData receives them unchanged.
		if (data.getAttribute("filter") != null)
			stream.setEncodedData(bytes, data.getAttribute("filter"));
		else
			stream.setRawData(bytes);
	}
}
