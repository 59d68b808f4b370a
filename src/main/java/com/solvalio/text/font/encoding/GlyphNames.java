/*
 * Builds one lazily created map from glyph names to code points, taking the WinAnsi and MacRoman
 * tables decoded through the JDK charsets, then the EXTRA pairs, then the ZapfDingbats table, with
 * earlier sources winning on duplicate names. lookupCode consults that map and then parses
 * uniXXXX, uXXXX and dotted suffix names. toUnicode adds names joined by underscores.
 */
package com.solvalio.text.font.encoding;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Glyph names and their Unicode values: the names of the standard Latin encodings, of Symbol and
 * ZapfDingbats, and the uniXXXX / uXXXX forms.
 */
public final class GlyphNames {
	// Names whose value the WinAnsi and MacRoman tables do not give, with hexadecimal values.
	private static final String EXTRA = "breve 2d8 caron 2c7 circumflex 2c6 dotaccent 2d9 hungarumlaut 2dd ogonek 2db ring 2da tilde 2dc frac"
			+ "tion 2044 minus 2212 ff fb00 fi fb01 fl fb02 ffi fb03 ffl fb04 Lslash 141 lslash 142 dotlessi 131 quoteright 2019 quoteleft 20"
			+ "18 space 20 universal 2200 existential 2203 suchthat 220b asteriskmath 2217 congruent 2245 Alpha 391"
			+ " Beta 392 Chi 3a7 Delta 394 Epsilon 395 Phi 3a6 Gamma 393 Eta 397 Iota 399 theta1 3d1 Kappa 39a Lamb"
			+ "da 39b Mu 39c Nu 39d Omicron 39f Pi 3a0 Theta 398 Rho 3a1 Sigma 3a3 Tau 3a4 Upsilon 3a5 sigma1 3c2 O"
			+ "mega 3a9 Xi 39e Psi 3a8 Zeta 396 therefore 2234 perpendicular 22a5 radicalex f8e5 alpha 3b1 beta 3b2"
			+ " chi 3c7 delta 3b4 epsilon 3b5 phi 3c6 gamma 3b3 eta 3b7 iota 3b9 phi1 3d5 kappa 3ba lambda 3bb nu 3"
			+ "bd omicron 3bf pi 3c0 theta 3b8 rho 3c1 sigma 3c3 tau 3c4 upsilon 3c5 omega1 3d6 omega 3c9 xi 3be ps"
			+ "i 3c8 zeta 3b6 similar 223c apple f8ff Upsilon1 3d2 minute 2032 lessequal 2264 infinity 221e club 26"
			+ "63 diamond 2666 heart 2665 spade 2660 arrowboth 2194 arrowleft 2190 arrowup 2191 arrowright 2192 arr"
			+ "owdown 2193 second 2033 greaterequal 2265 proportional 221d partialdiff 2202 notequal 2260 equivalen"
			+ "ce 2261 approxequal 2248 arrowvertex f8e6 arrowhorizex f8e7 carriagereturn 21b5 aleph 2135 Ifraktur "
			+ "2111 Rfraktur 211c weierstrass 2118 circlemultiply 2297 circleplus 2295 emptyset 2205 intersection 2"
			+ "229 union 222a propersuperset 2283 reflexsuperset 2287 notsubset 2284 propersubset 2282 reflexsubset"
			+ " 2286 element 2208 notelement 2209 angle 2220 gradient 2207 registerserif f6da copyrightserif f6d9 t"
			+ "rademarkserif f6db product 220f radical 221a dotmath 22c5 logicaland 2227 logicalor 2228 arrowdblbot"
			+ "h 21d4 arrowdblleft 21d0 arrowdblup 21d1 arrowdblright 21d2 arrowdbldown 21d3 lozenge 25ca angleleft"
			+ " 2329 registersans f8e8 copyrightsans f8e9 trademarksans f8ea summation 2211 parenlefttp f8eb parenl"
			+ "eftex f8ec parenleftbt f8ed bracketlefttp f8ee bracketleftex f8ef bracketleftbt f8f0 bracelefttp f8f"
			+ "1 braceleftmid f8f2 braceleftbt f8f3 braceex f8f4 angleright 232a integral 222b integraltp 2320 inte"
			+ "gralex f8f5 integralbt 2321 parenrighttp f8f6 parenrightex f8f7 parenrightbt f8f8 bracketrighttp f8f"
			+ "9 bracketrightex f8fa bracketrightbt f8fb bracerighttp f8fc bracerightmid f8fd bracerightbt f8fe";

	/**
	 * Filled once by codes() and only read afterwards.
	 */
	private static Map<String, Integer> codes;

	private GlyphNames() {
	}

	/**
	 * Synchronized, so two first callers cannot build the map at the same time, and the field is
	 * set only once the map is complete.
	 */
	private static synchronized Map<String, Integer> codes() {
		if (codes == null) {
			Map<String, Integer> map = new HashMap<String, Integer>();
			addTable(map, "WinAnsi", "windows-1252");
			addTable(map, "MacRoman", "x-MacRoman");
			String[] extra = EXTRA.split(" ");
			// EXTRA alternates names and hex values; the i + 1 bound ignores an unpaired last
			// word.
			for (int i = 0; i + 1 < extra.length; i += 2) {
				// Names already given by the charset tables keep that value.
				if (!map.containsKey(extra[i])) {
					map.put(extra[i], Integer.valueOf(extra[i + 1], 16));
				}
			}
			String[] dingbats = BuiltInEncoding.table("ZapfDingbats");
			// Codes below 33 are skipped, and dingbat names already known keep their earlier
			// value.
			for (int c = 33; c < 256; c++) {
				if (dingbats[c] != null && !map.containsKey(dingbats[c])) {
					map.put(dingbats[c], (int) BuiltInEncoding.dingbatChar(c));
				}
			}
			codes = map;
		}
		return codes;
	}

	private static void addTable(Map<String, Integer> map, String table, String charset) {
		try {
			String[] names = BuiltInEncoding.table(table);
			byte[] bytes = new byte[256];
			// All 256 byte values are decoded in one go, so text.charAt(i) is the character of
			// byte i in that charset.
			for (int i = 0; i < 256; i++) {
				bytes[i] = (byte) i;
			}
			String text = new String(bytes, Charset.forName(charset));
			for (int i = 32; i < 256; i++) {
				// U+FFFD marks a byte the charset leaves undefined, and such names are skipped;
				// bytes below 32 are never read.
				if (names[i] != null && !map.containsKey(names[i]) && text.charAt(i) != '\uFFFD') {
					map.put(names[i], (int) text.charAt(i));
				}
			}
		} catch (RuntimeException e) {
			// the charset is not installed: its names come from the other tables
		}
	}

	/**
	 * The Unicode value of a glyph name, or null when the name is unknown.
	 */
	public static Integer lookupCode(String name) {
		if (name == null || name.isEmpty()) {
			return null;
		}
		Integer code = codes().get(name);
		if (code != null) {
			return code;
		}
		try {
			if (name.startsWith("uni") && name.length() >= 7) {
				// Only the first four hex digits count: uni00410042 gives 0x41.
				return Integer.valueOf(name.substring(3, 7), 16);
			}
			if (name.startsWith("u") && name.length() >= 5 && name.length() <= 7) {
				// A u followed by four to six hex digits, e.g. u1F600 gives 0x1F600; digits that
				// are not hex give null.
				return Integer.valueOf(name.substring(1), 16);
			}
		} catch (NumberFormatException e) {
			return null;
		}
		int dot = name.indexOf('.');
		// The part from the first dot on is dropped and the rest tried again, e.g. a.sc is looked
		// up as a.
		return dot > 0 ? lookupCode(name.substring(0, dot)) : null;
	}

	/**
	 * The text of a glyph name, including ligature names such as f_f_i; null when unknown.
	 */
	public static String toUnicode(String name) {
		Integer code = lookupCode(name);
		if (code != null) {
			// toChars writes code points above 0xFFFF as surrogate pairs.
			return new String(Character.toChars(code));
		}
		// The underscore may not come first, and every part must be known: f_f_i gives "ffi",
		// while any unknown part gives null.
		if (name.indexOf('_') > 0) {
			StringBuilder sb = new StringBuilder();
			for (String part : name.split("_")) {
				Integer c = lookupCode(part);
				if (c == null) {
					return null;
				}
				sb.appendCodePoint(c);
			}
			return sb.toString();
		}
		return null;
	}
}
