/*
 * Implements the formatting helpers of the script util object: C-style printf with separator
 * styles, date printing and reading by pictures of case-sensitive tokens, and character masks. The
 * jsFunction_ methods only convert script arguments and hand plain strings, numbers and dates to
 * static helpers. Dates go through the default Calendar, so its time zone applies, while month and
 * day names are always English.
 */
package com.solvalio.pdf.javascript;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * The script object "util": printf, printd, scand and printx.
 */
public class Util extends ScriptableObject {
	private static final long serialVersionUID = 1L;

	/**
	 * English month names indexed by Calendar.MONTH, 0 being January.
	 */
	private static final String[] MONTHS = new DateFormatSymbols(Locale.US).getMonths();
	/**
	 * English weekday names indexed directly by Calendar.DAY_OF_WEEK, 1 being Sunday.
	 */
	private static final String[] DAYS = new DateFormatSymbols(Locale.US).getWeekdays();
	private static final String[] DATE_FORMATS = { "D:yyyymmddHHMMss", "yyyy.mm.dd HH:MM:ss", "m/d/yy h:MM:ss tt" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/**
	 * Longer tokens precede their prefixes because token returns the first match, so "mmm" wins
	 * over "mm" and "m"; case matters, mm being the month and MM the minutes.
	 */
	private static final String[] TOKENS = { "mmmm", "mmm", "mm", "m", "dddd", "ddd", "dd", "d", "yyyy", "yy", "HH", "H", "hh", "h", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$
			"MM", "M", "ss", "s", "tt", "t" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	@Override
	public String getClassName() {
		return "Util"; //$NON-NLS-1$
	}

	/** util.printf(cFormat, arguments...). */
	public static Object jsFunction_printf(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// Rhino passes all script arguments in args: the first is the format and the rest feed the
		// conversions in order, so printf("%d-%d", 1, 2) gives "1-2".
		if (args.length == 0)
			return ""; //$NON-NLS-1$
		Object[] values = new Object[args.length - 1];
		System.arraycopy(args, 1, values, 0, values.length);
		return printf(Context.toString(args[0]), values);
	}

	/**
	 * Formats like C printf with the Acrobat extension %,nd: n is the separator style, 0 "1,234.56",
	 * 1 "1234.56", 2 "1.234,56", 3 "1234,56", 4 "1'234.56". Conversions d, f, s, x.
	 */
	static String printf(String format, Object[] values) {
		StringBuilder out = new StringBuilder();
		int arg = 0;
		for (int i = 0; i < format.length(); i++) {
			char ch = format.charAt(i);
			if (ch != '%' || i + 1 >= format.length()) {
				out.append(ch);
				continue;
			}
			if (format.charAt(i + 1) == '%') {
				out.append('%');
				i++;
				continue;
			}
			// j walks one specifier: an optional ,n separator style, flags, width, precision, then
			// the conversion letter.
			int j = i + 1;
			int sepStyle = 1;
			if (format.charAt(j) == ',' && j + 1 < format.length() && Character.isDigit(format.charAt(j + 1))) {
				sepStyle = format.charAt(j + 1) - '0';
				j += 2;
			}
			boolean plus = false, space = false, zero = false;
			for (; j < format.length() && "+ 0#".indexOf(format.charAt(j)) >= 0; j++) { //$NON-NLS-1$
				plus |= format.charAt(j) == '+';
				space |= format.charAt(j) == ' ';
				zero |= format.charAt(j) == '0';
			}
			int width = 0;
			for (; j < format.length() && Character.isDigit(format.charAt(j)); j++)
				width = width * 10 + format.charAt(j) - '0';
			int precision = -1;
			if (j < format.length() && format.charAt(j) == '.') {
				precision = 0;
				for (j++; j < format.length() && Character.isDigit(format.charAt(j)); j++)
					precision = precision * 10 + format.charAt(j) - '0';
			}
			// A specifier cut off by the end of the format ends the output, so "ab%5" gives "ab".
			if (j >= format.length())
				break;
			char conv = format.charAt(j);
			// Missing arguments are undefined, which converts to NaN and so prints as 0 for d and
			// f.
			Object value = arg < values.length ? values[arg++] : Undefined.instance;
			String text;
			if (conv == 'd' || conv == 'f') {
				double d = Context.toNumber(value);
				if (Double.isNaN(d))
					d = 0;
				// Only the magnitude is formatted and the sign is added next; d floors it, so -3.7
				// prints as -3, and f defaults to 6 decimals.
				text = formatNumber(Math.abs(d), conv == 'd' ? 0 : precision < 0 ? 6 : precision, sepStyle, conv == 'd');
				// A minus is left off when the digits are all zeros, so -0.001 with %.2f gives
				// "0.00".
				text = (d < 0 && !text.matches("[0.,' ]*") ? "-" : plus ? "+" : space ? " " : "") + text; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			} else if (conv == 'x') {
				// The number is cut to a whole long first, so 255.9 gives "ff"; no separator style
				// applies.
				text = Long.toHexString((long) Context.toNumber(value));
			} else {
				text = Context.toString(value);
				if (precision >= 0 && text.length() > precision)
					text = text.substring(0, precision);
			}
			// Width pads on the left, with zeros only under the 0 flag and never for s.
			while (text.length() < width)
				text = (zero && conv != 's' ? "0" : " ") + text; //$NON-NLS-1$ //$NON-NLS-2$
			out.append(text);
			i = j;
		}
		return out.toString();
	}

	/** A positive number with the given decimals in separator style sepStyle (see printf). */
	static String formatNumber(double value, int decimals, int sepStyle, boolean truncate) {
		if (truncate)
			value = Math.floor(value);
		// BigDecimal keeps the double's exact binary value, rounds half up and prints without an
		// exponent: 1234.567 at 2 decimals gives "1234.57".
		String plain = new java.math.BigDecimal(value).setScale(decimals, java.math.RoundingMode.HALF_UP).toPlainString();
		String intPart = decimals > 0 ? plain.substring(0, plain.indexOf('.')) : plain;
		String fraction = decimals > 0 ? plain.substring(plain.indexOf('.') + 1) : ""; //$NON-NLS-1$
		String group = sepStyle == 0 ? "," : sepStyle == 2 ? "." : sepStyle == 4 ? "'" : ""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < intPart.length(); k++) {
			// A separator goes before each digit that begins a group of three counted from the
			// right: in "1234" only k=1 qualifies, giving "1,234" in style 0 and "1234" in styles
			// 1 and 3.
			if (k > 0 && (intPart.length() - k) % 3 == 0)
				sb.append(group);
			sb.append(intPart.charAt(k));
		}
		if (decimals > 0)
			sb.append(sepStyle == 2 || sepStyle == 3 ? ',' : '.').append(fraction);
		return sb.toString();
	}

	/** util.printd(cFormat, oDate): cFormat is a picture such as "mm/dd/yyyy" or 0, 1, 2. */
	public String jsFunction_printd(Object format, Object date) {
		if (date == null || date instanceof Undefined)
			return null;
		return formatDate(dateFormat(format), new Date((long) Context.toNumber(date)));
	}

	/** util.scand(cFormat, cDate): the date the text gives, or null. */
	public Object jsFunction_scand(Object format, Object text) {
		Date date = parseDate(dateFormat(format), Context.toString(text));
		if (date == null)
			return null;
		return Context.getCurrentContext().newObject(getParentScope(), "Date", new Object[] { Double.valueOf(date.getTime()) }); //$NON-NLS-1$
	}

	private static String dateFormat(Object format) {
		if (format instanceof Number) {
			int i = ((Number) format).intValue();
			// A number outside 0 to 2 falls back to picture 0; intValue truncates, so 1.5 picks 1.
			return DATE_FORMATS[i < 0 || i > 2 ? 0 : i];
		}
		return Context.toString(format);
	}

	private static String token(String format, int at) {
		for (String t : TOKENS)
			if (format.startsWith(t, at))
				return t;
		return null;
	}

	private static String pad(int v, int n) {
		String s = Integer.toString(v);
		while (s.length() < n)
			s = "0" + s; //$NON-NLS-1$
		return s;
	}

	/** Formats a date with a picture of the tokens mmmm mmm mm m dddd ddd dd d yyyy yy HH H hh h MM M ss s tt t. */
	static String formatDate(String format, Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < format.length();) {
			// A backslash copies the next picture character as text, so "\m" prints m.
			if (format.charAt(i) == '\\' && i + 1 < format.length()) {
				out.append(format.charAt(i + 1));
				i += 2;
				continue;
			}
			String t = token(format, i);
			if (t == null) {
				out.append(format.charAt(i++));
				continue;
			}
			// Midnight and noon both have HOUR 0, which the 12-hour clock shows as 12.
			int hour12 = c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR);
			String am = c.get(Calendar.AM_PM) == Calendar.AM ? "am" : "pm"; //$NON-NLS-1$ //$NON-NLS-2$
			if (t.equals("mmmm")) out.append(MONTHS[c.get(Calendar.MONTH)]); //$NON-NLS-1$
			else if (t.equals("mmm")) out.append(MONTHS[c.get(Calendar.MONTH)].substring(0, 3)); //$NON-NLS-1$
			else if (t.equals("mm")) out.append(pad(c.get(Calendar.MONTH) + 1, 2)); //$NON-NLS-1$
			else if (t.equals("m")) out.append(c.get(Calendar.MONTH) + 1); //$NON-NLS-1$
			else if (t.equals("dddd")) out.append(DAYS[c.get(Calendar.DAY_OF_WEEK)]); //$NON-NLS-1$
			else if (t.equals("ddd")) out.append(DAYS[c.get(Calendar.DAY_OF_WEEK)].substring(0, 3)); //$NON-NLS-1$
			else if (t.equals("dd")) out.append(pad(c.get(Calendar.DAY_OF_MONTH), 2)); //$NON-NLS-1$
			else if (t.equals("d")) out.append(c.get(Calendar.DAY_OF_MONTH)); //$NON-NLS-1$
			else if (t.equals("yyyy")) out.append(pad(c.get(Calendar.YEAR), 4)); //$NON-NLS-1$
			else if (t.equals("yy")) out.append(pad(c.get(Calendar.YEAR) % 100, 2)); //$NON-NLS-1$
			else if (t.equals("HH")) out.append(pad(c.get(Calendar.HOUR_OF_DAY), 2)); //$NON-NLS-1$
			else if (t.equals("H")) out.append(c.get(Calendar.HOUR_OF_DAY)); //$NON-NLS-1$
			else if (t.equals("hh")) out.append(pad(hour12, 2)); //$NON-NLS-1$
			else if (t.equals("h")) out.append(hour12); //$NON-NLS-1$
			else if (t.equals("MM")) out.append(pad(c.get(Calendar.MINUTE), 2)); //$NON-NLS-1$
			else if (t.equals("M")) out.append(c.get(Calendar.MINUTE)); //$NON-NLS-1$
			else if (t.equals("ss")) out.append(pad(c.get(Calendar.SECOND), 2)); //$NON-NLS-1$
			else if (t.equals("s")) out.append(c.get(Calendar.SECOND)); //$NON-NLS-1$
			else if (t.equals("tt")) out.append(am); //$NON-NLS-1$
			else out.append(am.charAt(0));
			i += t.length();
		}
		return out.toString();
	}

	/** Reads a date with a picture as formatDate writes it; null when the text does not fit. */
	static Date parseDate(String format, String text) {
		// Month, day and year start at -1 so the defaults after the loop can tell which ones the
		// picture left unset.
		int[] v = { -1, -1, -1, 0, 0, 0 }; // month, day, year, hour, minute, second
		boolean pm = false, am = false;
		int pos = 0;
		for (int i = 0; i < format.length();) {
			String t = token(format, i);
			// Separators and spaces in the text are skipped before each picture position, so "1 /
			// 2" fits "m/d" as well as "1/2".
			while (pos < text.length() && !Character.isLetterOrDigit(text.charAt(pos)))
				pos++;
			if (t == null) {
				if (pos < text.length() && text.charAt(pos) == format.charAt(i))
					pos++;
				i++;
				continue;
			}
			i += t.length();
			if (pos >= text.length())
				return null;
			if (t.equals("mmmm") || t.equals("mmm") || t.equals("ddd") || t.equals("dddd") || t.startsWith("t")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				int end = pos;
				while (end < text.length() && Character.isLetter(text.charAt(end)))
					end++;
				String word = text.substring(pos, end).toLowerCase(Locale.ENGLISH);
				pos = end;
				if (t.startsWith("t")) { //$NON-NLS-1$
					pm = word.startsWith("p"); //$NON-NLS-1$
					am = word.startsWith("a"); //$NON-NLS-1$
				} else if (t.startsWith("m")) { //$NON-NLS-1$
					// The word must have at least three letters and begin an English month name,
					// the first match winning: "sept" gives 9, "mar" gives 3, "ma" fails.
					for (int m = 0; m < 12 && v[0] < 0; m++)
						if (word.length() >= 3 && MONTHS[m].toLowerCase(Locale.ENGLISH).startsWith(word))
							v[0] = m + 1;
					if (v[0] < 0)
						return null;
				}
				continue;
			}
			// Numbers take up to four digits for yyyy and two otherwise, so "20240115" read with
			// "yyyymmdd" splits into 2024, 01 and 15.
			int max = t.equals("yyyy") ? 4 : 2; //$NON-NLS-1$
			int end = pos;
			while (end < text.length() && end - pos < max && Character.isDigit(text.charAt(end)))
				end++;
			if (end == pos)
				return null;
			int n = Integer.parseInt(text.substring(pos, end));
			pos = end;
			char k = t.charAt(0);
			int field = k == 'm' ? 0 : k == 'd' ? 1 : k == 'y' ? 2 : k == 'H' || k == 'h' ? 3 : k == 'M' ? 4 : 5;
			// Two-digit years pivot at 50: "49" is 2049 and "50" is 1950.
			if (k == 'y' && t.length() == 2)
				n += n < 50 ? 2000 : 1900;
			v[field] = n;
		}
		Calendar today = Calendar.getInstance();
		// A picture without a date (a time) gives today; one without a day gives the first.
		if (v[0] < 0 && v[1] < 0 && v[2] < 0) {
			v[0] = today.get(Calendar.MONTH) + 1;
			v[1] = today.get(Calendar.DAY_OF_MONTH);
		}
		if (v[1] < 0)
			v[1] = 1;
		if (v[2] < 0)
			v[2] = today.get(Calendar.YEAR);
		// Impossible dates such as 30 February pass this rough check and are refused by the
		// non-lenient calendar below.
		if (v[0] < 1 || v[0] > 12 || v[1] > 31)
			return null;
		// 1 pm becomes 13 and 12 am becomes 0, while 12 pm stays 12.
		if (pm && v[3] < 12)
			v[3] += 12;
		else if (am && v[3] == 12)
			v[3] = 0;
		Calendar c = Calendar.getInstance();
		// Non-lenient, so hour 25 or 31 April makes getTime throw rather than roll over, and the
		// catch turns that into null.
		c.setLenient(false);
		// clear drops the milliseconds and every other field of the current time before the parsed
		// fields are set.
		c.clear();
		c.set(v[2], v[0] - 1, v[1], v[3], v[4], v[5]);
		try {
			return c.getTime();
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * util.printx(cFormat, cSource): ? takes the next character, X the next letter or digit, A the
	 * next letter, 9 the next digit, * the rest; &gt; and &lt; turn on upper and lower case, =
	 * turns them off, \ copies the next format character.
	 */
	public String jsFunction_printx(String format, String source) {
		return printx(format, source);
	}

	/**
	 * Walks the format once while src moves through the source: printx("(999) 999-9999",
	 * "4155551212") gives "(415) 555-1212"; once the source runs out, placeholders add nothing but
	 * literals still print.
	 */
	static String printx(String format, String source) {
		StringBuilder out = new StringBuilder();
		int src = 0;
		int caseMode = 0;
		for (int i = 0; i < format.length(); i++) {
			char f = format.charAt(i);
			if (f == '\\' && i + 1 < format.length()) {
				out.append(format.charAt(++i));
			} else if (f == '>' || f == '<' || f == '=') {
				caseMode = f == '>' ? 1 : f == '<' ? -1 : 0;
			} else if (f == '*') {
				for (; src < source.length(); src++)
					out.append(caseOf(source.charAt(src), caseMode));
			} else if ("?XA9".indexOf(f) >= 0) { //$NON-NLS-1$
				// Characters that do not fit are consumed and dropped, so 9 over "a1" skips a and
				// takes 1.
				while (src < source.length()) {
					char s = source.charAt(src++);
					if (f == '?' || (f == 'X' && Character.isLetterOrDigit(s)) || (f == 'A' && Character.isLetter(s)) || (f == '9' && Character.isDigit(s))) {
						out.append(caseOf(s, caseMode));
						break;
					}
				}
			} else {
				out.append(f);
			}
		}
		return out.toString();
	}

	private static char caseOf(char c, int mode) {
		return mode > 0 ? Character.toUpperCase(c) : mode < 0 ? Character.toLowerCase(c) : c;
	}
}
