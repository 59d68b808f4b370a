/*
 * Implements the form helper functions (AFNumber_Format, AFDate_Keystroke and the rest) as static
 * methods that Rhino calls with the context, this object, the arguments and the function object.
 * None gets the event as an argument: each finds its function's top-level scope, reads the "event"
 * global that JavaScriptEngine.runScript installs there, and reads or writes value, change,
 * willCommit and rc on it. makeNumber and parseDate turn text into numbers and dates, and Util
 * builds the output. A refused value is reported through app.alert, with rc set to false.
 */
package com.solvalio.pdf.javascript;

import com.solvalio.pdf.form.FormNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * The form functions of the Acrobat forms API (AFNumber_Format, AFSimple_Calculate,
 * AFRange_Validate...). Every public static method is a global function of the scripts; each
 * works on the current event.
 */
public class QJavaScript {
	public static final String IDS_GREATER_THAN = "Invalid value: must be greater than or equal to %s."; //$NON-NLS-1$
	public static final String IDS_GT_AND_LT = "Invalid value: must be greater than or equal to %s and less than or equal to %s."; //$NON-NLS-1$
	public static final String IDS_LESS_THAN = "Invalid value: must be less than or equal to %s."; //$NON-NLS-1$
	/**
	 * refuse or Util.printf fills the first %s of each message; formatDate replaces "format %s"
	 * first, so the field name goes into the remaining one.
	 */
	public static final String IDS_INVALID_DATE = "Invalid date/time: please ensure that the date/time exists. Field [ %s ] should match format %s"; //$NON-NLS-1$
	public static final String IDS_INVALID_VALUE = "The value entered does not match the format of the field [ %s ]"; //$NON-NLS-1$
	public static final String IDS_AM = "am"; //$NON-NLS-1$
	public static final String IDS_PM = "pm"; //$NON-NLS-1$
	public static final String IDS_MONTH_INFO = "January[1] February[2] March[3] April[4] May[5] June[6] July[7] August[8] September[9] October[10] November[11] December[12] Sept[9] Jan[1] Feb[2] Mar[3] Apr[4] Jun[6] Jul[7] Aug[8] Sep[9] Oct[10] Nov[11] Dec[12]"; //$NON-NLS-1$

	/**
	 * AFDate_Format and AFDate_Keystroke index this array with their argument clamped to 0..13, so
	 * -1 gives "m/d" and 20 gives "m/d/yy HH:MM"; the time functions clamp to 0..3 in
	 * TIME_FORMATS.
	 */
	static final String[] DATE_FORMATS = { "m/d", "m/d/yy", "mm/dd/yy", "mm/yy", "d-mmm", "d-mmm-yy", "dd-mmm-yy", "yy-mm-dd", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			"mmm-yy", "mmmm-yy", "mmm d, yyyy", "mmmm d, yyyy", "m/d/yy h:MM tt", "m/d/yy HH:MM" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	static final String[] TIME_FORMATS = { "HH:MM", "h:MM tt", "HH:MM:ss", "h:MM:ss tt" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	/** Patterns tried for dates that do not fit the field's own picture. */
	private static final String[] ANY_DATE = { "m/d/yyyy", "yyyy-mm-dd", "mmm d, yyyy", "d mmm yyyy", "m/d/yy", "m/d" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	/**
	 * No instances; every member is static.
	 */
	private QJavaScript() {
	}

	// ---- helpers (not public: public static methods become script functions) ----

	private static Scriptable scope(Function f) {
		// The function's top-level scope is the engine scope, because JavaScriptEngine defines
		// these functions on it and that scope has no parent.
		return ScriptableObject.getTopLevelScope(f);
	}

	private static Scriptable event(Function f) {
		Object e = ScriptableObject.getProperty(scope(f), "event"); //$NON-NLS-1$
		// Null when no event object is installed; get and set then return null or do nothing, so
		// each function has no effect.
		return e instanceof Scriptable ? (Scriptable) e : null;
	}

	private static Object get(Scriptable event, String name) {
		// Gives Scriptable.NOT_FOUND for an absent property, which text and willCommit treat like
		// undefined.
		return event == null ? null : ScriptableObject.getProperty(event, name);
	}

	private static void set(Scriptable event, String name, Object value) {
		if (event != null)
			ScriptableObject.putProperty(event, name, value);
	}

	private static Object arg(Object[] args, int i) {
		// A missing argument reads as undefined, as Rhino itself passes it.
		return i < args.length ? args[i] : Undefined.instance;
	}

	private static int intArg(Object[] args, int i) {
		Object a = arg(args, i);
		// Undefined gives 0; other values are converted and truncated, so 2.7 gives 2 and NaN
		// gives 0.
		return a instanceof Undefined ? 0 : (int) Context.toNumber(a);
	}

	private static String text(Object value) {
		// Null, undefined and absent all give an empty string; anything else gets the script's
		// string conversion, so 12 gives "12".
		return value == null || value instanceof Undefined || value == Scriptable.NOT_FOUND ? "" : Context.toString(value); //$NON-NLS-1$
	}

	private static void alert(Function f, String message) {
		Object app = ScriptableObject.getProperty(scope(f), "app"); //$NON-NLS-1$
		// Nothing is shown when the scope has no App object.
		if (app instanceof App)
			((App) app).jsFunction_alert(message);
	}

	/** Refuses the event with a message naming the target field. */
	private static void refuse(Function f, Scriptable event, String message) {
		// Example: "...the format of the field [ %s ]" with targetName "Zip" becomes "...the
		// format of the field [ Zip ]"; quoteReplacement keeps a "$" or "\" in the name literal,
		// and a missing name leaves the brackets empty.
		alert(f, message.replaceFirst("%s", java.util.regex.Matcher.quoteReplacement(text(get(event, "targetName"))))); //$NON-NLS-1$ //$NON-NLS-2$
		set(event, "rc", Boolean.FALSE); //$NON-NLS-1$
	}

	private static boolean willCommit(Scriptable event) {
		Object w = get(event, "willCommit"); //$NON-NLS-1$
		// An absent willCommit counts as committing, so events that do not carry it, such as
		// Validate or Format, get the full check.
		return w == null || w instanceof Undefined || w == Scriptable.NOT_FOUND || Context.toBoolean(w);
	}

	/** The number a value gives ("1,5" reads as 1.5), or null. */
	static Double makeNumber(Object value) {
		// Example: "1 234,5" loses its spaces and has no ".", so the comma becomes "." and it
		// gives 1234.5; "1,234.5" keeps its comma and fails the pattern, giving null, as does an
		// empty text, while "-.5" gives -0.5. Number objects are taken as they are.
		if (value instanceof Number)
			return Double.valueOf(((Number) value).doubleValue());
		String s = text(value).trim().replace(" ", ""); //$NON-NLS-1$ //$NON-NLS-2$
		if (s.indexOf('.') < 0)
			s = s.replace(',', '.');
		if (!s.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)")) //$NON-NLS-1$
			return null;
		return Double.valueOf(s);
	}

	private static Date parseDate(String format, String value) {
		Date d = Util.parseDate(format, value);
		// The field's own picture is tried first, then each ANY_DATE pattern in order; the first
		// date found wins.
		for (int i = 0; d == null && i < ANY_DATE.length; i++)
			d = Util.parseDate(ANY_DATE[i], value);
		return d;
	}

	// ---- script functions ----

	/** AFMakeNumber(value): the number a text gives, or null. */
	public static Object AFMakeNumber(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// Returns a Double or null, which the script sees as a number or null.
		return makeNumber(arg(args, 0));
	}

	/**
	 * AFNumber_Format(nDec, sepStyle, negStyle, currStyle, strCurrency, bCurrencyPrepend): formats
	 * the value with nDec decimals; negStyle 0 "-1", 1 "1", 2 and 3 "(1)".
	 */
	public static void AFNumber_Format(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		Scriptable event = event(funObj);
		Double v = makeNumber(get(event, "value")); //$NON-NLS-1$
		// A value that is not a number is blanked rather than refused.
		if (v == null) {
			set(event, "value", ""); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		// The absolute value is formatted first and the sign added last, so the currency ends up
		// inside the sign: for -5 with "$" prepended, negStyle 0 puts "-$" before the digits and
		// negStyle 2 or 3 wraps "$" and the digits in parentheses.
		String s = Util.formatNumber(Math.abs(v.doubleValue()), intArg(args, 0), intArg(args, 1), false);
		String currency = text(arg(args, 4));
		if (currency.length() > 0)
			s = Context.toBoolean(arg(args, 5)) ? currency + s : s + currency;
		if (v.doubleValue() < 0) {
			int neg = intArg(args, 2);
			s = neg == 0 ? "-" + s : neg == 1 ? s : "(" + s + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		set(event, "value", s); //$NON-NLS-1$
	}

	/** AFNumber_Keystroke(...): refuses a committed value that is not a number. */
	public static void AFNumber_Keystroke(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		Scriptable event = event(funObj);
		// While typing (willCommit false) only the inserted text is checked, against digits,
		// signs, "." "," and spaces; at commit the whole value must parse, and an empty or blank
		// value is let through.
		if (willCommit(event)) {
			String value = text(get(event, "value")); //$NON-NLS-1$
			if (value.trim().length() > 0 && makeNumber(value) == null)
				refuse(funObj, event, IDS_INVALID_VALUE);
		} else if (!text(get(event, "change")).matches("[0-9+\\-., ]*")) { //$NON-NLS-1$ //$NON-NLS-2$
			set(event, "rc", Boolean.FALSE); //$NON-NLS-1$
		}
	}

	/** AFPercent_Format(nDec, sepStyle): the value times 100 with a percent sign. */
	public static void AFPercent_Format(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		Scriptable event = event(funObj);
		Double v = makeNumber(get(event, "value")); //$NON-NLS-1$
		if (v == null) {
			set(event, "value", ""); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		// Example: 0.125 gives 12.5 and -0.5 gives -50; the sign is added by hand because only the
		// absolute value is formatted.
		double p = v.doubleValue() * 100;
		set(event, "value", (p < 0 ? "-" : "") + Util.formatNumber(Math.abs(p), intArg(args, 0), intArg(args, 1), false) + "%"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	public static void AFPercent_Keystroke(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// Shares the number check, so a typed "%" is refused, since it is not among the allowed
		// characters.
		AFNumber_Keystroke(cx, thisObj, args, funObj);
	}

	/**
	 * AFRange_Validate(bGreaterThan, nGreaterThan, bLessThan, nLessThan): refuses a value outside
	 * the range.
	 */
	public static void AFRange_Validate(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		Scriptable event = event(funObj);
		String value = text(get(event, "value")); //$NON-NLS-1$
		// An empty or non-numeric value passes without any message.
		if (value.length() == 0)
			return;
		Double v = makeNumber(value);
		if (v == null)
			return;
		boolean greater = Context.toBoolean(arg(args, 0));
		boolean less = Context.toBoolean(arg(args, 2));
		// The bounds are shown as the script passed them, turned into text by printf.
		String min = Util.printf("%s", new Object[] { arg(args, 1) }); //$NON-NLS-1$
		String max = Util.printf("%s", new Object[] { arg(args, 3) }); //$NON-NLS-1$
		double n = v.doubleValue();
		String message = null;
		// Example: with both flags on, bounds 0 and 10 and value 12, the "0 and 10" message is
		// used; with only bGreaterThan on, bound 0 and value -1, the greater-than message is used.
		// With one flag set, only that bound is checked.
		if (greater && less) {
			if (n < Context.toNumber(arg(args, 1)) || n > Context.toNumber(arg(args, 3)))
				message = Util.printf(IDS_GT_AND_LT, new Object[] { min, max });
		} else if (greater && n < Context.toNumber(arg(args, 1))) {
			message = Util.printf(IDS_GREATER_THAN, new Object[] { min });
		} else if (less && n > Context.toNumber(arg(args, 3))) {
			message = Util.printf(IDS_LESS_THAN, new Object[] { max });
		}
		if (message != null) {
			// These messages have no field placeholder, so alert is called directly instead of
			// refuse.
			alert(funObj, message);
			set(event, "rc", Boolean.FALSE); //$NON-NLS-1$
		}
	}

	/**
	 * AFSimple_Calculate(cFunction, cFields): "SUM", "PRD", "AVG", "MIN" or "MAX" of the values of
	 * the named fields (a list or a comma separated text); a field group counts all its fields.
	 */
	public static void AFSimple_Calculate(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		String function = text(arg(args, 0)).toUpperCase();
		Object names = arg(args, 1);
		// A text such as "A, B" splits into "A" and " B"; the spaces are trimmed when each field
		// is looked up.
		Object[] list = names instanceof CharSequence ? names.toString().split(",") : QJSUtil.getArray(names); //$NON-NLS-1$
		Object doc = ScriptableObject.getProperty(scope(funObj), "doc"); //$NON-NLS-1$
		// Without a Doc object nothing is calculated and event.value is left alone.
		if (!(doc instanceof Doc))
			return;
		List<Field> fields = new ArrayList<Field>();
		for (int i = 0; i < list.length; i++) {
			Object f = ((Doc) doc).jsFunction_getField(text(list[i]).trim());
			// A name with no field is skipped.
			if (f instanceof Field)
				collect((Doc) doc, ((Field) f).getNode(), fields);
		}
		// PRD starts from 1 and the rest from 0, while MIN and MAX take the first value; a
		// non-numeric value counts as 0 and an unknown function name adds like SUM. Example: AVG
		// of 2, "x" and 4 gives (2 + 0 + 4) / 3 = 2.
		double result = function.equals("PRD") ? 1 : 0; //$NON-NLS-1$
		for (int i = 0; i < fields.size(); i++) {
			Double d = makeNumber(fields.get(i).jsGet_value());
			double v = d == null ? 0 : d.doubleValue();
			if (function.equals("PRD")) //$NON-NLS-1$
				result *= v;
			else if (function.equals("MIN")) //$NON-NLS-1$
				result = i == 0 ? v : Math.min(result, v);
			else if (function.equals("MAX")) //$NON-NLS-1$
				result = i == 0 ? v : Math.max(result, v);
			else
				result += v;
		}
		// With no fields, AVG, SUM, MIN and MAX give 0 and PRD gives 1.
		if (function.equals("AVG") && fields.size() > 0) //$NON-NLS-1$
			result /= fields.size();
		set(event(funObj), "value", Double.valueOf(result)); //$NON-NLS-1$
	}

	private static void collect(Doc doc, FormNode node, List<Field> fields) {
		// A group node is walked down to its leaves, so only terminal fields are counted; each
		// leaf's Field comes from the engine's getField cache.
		if (node.getChildren() != null && node.getChildren().size() > 0) {
			for (int i = 0; i < node.getChildren().size(); i++)
				collect(doc, node.getChildren().get(i), fields);
		} else {
			fields.add(doc.getDoc().getJavaScriptEngine().getField(node));
		}
	}

	/** AFDate_FormatEx(cFormat): writes the date of the value with the picture. */
	public static void AFDate_FormatEx(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		formatDate(funObj, text(arg(args, 0)));
	}

	/** AFDate_Format(pdf): AFDate_FormatEx with one of the standard date pictures. */
	public static void AFDate_Format(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		formatDate(funObj, DATE_FORMATS[Math.max(0, Math.min(DATE_FORMATS.length - 1, intArg(args, 0)))]);
	}

	/** AFTime_Format(ptf): AFDate_FormatEx with one of the standard time pictures. */
	public static void AFTime_Format(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		formatDate(funObj, TIME_FORMATS[Math.max(0, Math.min(TIME_FORMATS.length - 1, intArg(args, 0)))]);
	}

	public static void AFTime_FormatEx(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		formatDate(funObj, text(arg(args, 0)));
	}

	private static void formatDate(Function funObj, String format) {
		Scriptable event = event(funObj);
		String value = text(get(event, "value")); //$NON-NLS-1$
		// An empty value is left unchanged and never refused.
		if (value.length() == 0)
			return;
		Date d = parseDate(format, value);
		// Example: for format "m/d" and field "D1" the message ends "Field [ D1 ] should match
		// format m/d"; the picture is filled in here and the name by refuse.
		if (d == null)
			refuse(funObj, event, IDS_INVALID_DATE.replace("format %s", "format " + format)); //$NON-NLS-1$ //$NON-NLS-2$
		else
			set(event, "value", Util.formatDate(format, d)); //$NON-NLS-1$
	}

	/** AFDate_KeystrokeEx(cFormat): refuses a committed value that is not a date. */
	public static void AFDate_KeystrokeEx(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		checkDate(funObj, text(arg(args, 0)));
	}

	public static void AFDate_Keystroke(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		checkDate(funObj, DATE_FORMATS[Math.max(0, Math.min(DATE_FORMATS.length - 1, intArg(args, 0)))]);
	}

	public static void AFTime_Keystroke(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		checkDate(funObj, TIME_FORMATS[Math.max(0, Math.min(TIME_FORMATS.length - 1, intArg(args, 0)))]);
	}

	private static void checkDate(Function funObj, String format) {
		Scriptable event = event(funObj);
		String value = text(get(event, "value")); //$NON-NLS-1$
		// Only a committed, non-empty value is checked; while typing everything is accepted.
		if (willCommit(event) && value.length() > 0 && parseDate(format, value) == null)
			refuse(funObj, event, IDS_INVALID_DATE.replace("format %s", "format " + format)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** AFSpecial_Format(psf): 0 zip code, 1 zip+4, 2 phone number, 3 social security number. */
	public static void AFSpecial_Format(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		Scriptable event = event(funObj);
		String value = text(get(event, "value")); //$NON-NLS-1$
		if (value.length() == 0)
			return;
		String[] pictures = { "99999", "99999-9999", "(999) 999-9999", "999-99-9999" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Out-of-range psf values are clamped, so 7 uses the social security picture.
		int psf = Math.max(0, Math.min(3, intArg(args, 0)));
		String digits = value.replaceAll("\\D", ""); //$NON-NLS-1$ //$NON-NLS-2$
		// All non-digits are dropped first; a phone number (psf 2) with only 7 digits uses the
		// short "999-9999" picture instead.
		if (psf == 2 && digits.length() == 7)
			set(event, "value", Util.printx("999-9999", digits)); //$NON-NLS-1$ //$NON-NLS-2$
		else
			set(event, "value", Util.printx(pictures[psf], digits)); //$NON-NLS-1$
	}

	/** AFSpecial_Keystroke(psf): refuses a committed value with the wrong number of digits. */
	public static void AFSpecial_Keystroke(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		Scriptable event = event(funObj);
		String value = text(get(event, "value")); //$NON-NLS-1$
		if (!willCommit(event) || value.length() == 0)
			return;
		int digits = value.replaceAll("\\D", "").length(); //$NON-NLS-1$ //$NON-NLS-2$
		int psf = Math.max(0, Math.min(3, intArg(args, 0)));
		// Required digit counts are 5 for psf 0, 9 for psf 1 and 3, and 10 or 7 for psf 2; for
		// example "12345-678" with psf 1 has 8 digits and is refused.
		boolean ok = psf == 0 ? digits == 5 : psf == 1 ? digits == 9 : psf == 2 ? digits == 10 || digits == 7 : digits == 9;
		if (!ok)
			refuse(funObj, event, IDS_INVALID_VALUE);
	}
}
