/*
 * Builds 256-entry glyph-name tables for one-byte encodings and derives a Unicode character per
 * code. Named tables are assembled by table from compact Differences-style strings applied in
 * layers, then cached and shared by forName; withDifferences makes changed copies. The constructor
 * fills the char table from GlyphNames, forName then overrides it for ZapfDingbats with
 * dingbatChar, and indexOf builds the reverse map from characters to codes on first use.
 */
package com.solvalio.text.font.encoding;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A one-byte encoding given by a glyph name per code: the encodings that PDF names
 * (StandardEncoding, WinAnsiEncoding, MacRomanEncoding, PDFDocEncoding), the built-in encodings of
 * Symbol and ZapfDingbats, font program encodings and any of these with Differences applied.
 */
public class BuiltInEncoding extends Encoding {
	// Tables in the form of a Differences array: a number sets the next code, a name fills it and
	// the codes after it, "." clears a code. WIN and MAC apply to STANDARD, PDF to WIN.
	private static final String STANDARD = "32 space exclam quotedbl numbersign dollar percent ampersand quoteright parenleft parenright asterisk plus com"
			+ "ma hyphen period slash zero one two three four five six seven eight nine colon semicolon less equal greater qu"
			+ "estion at A B C D E F G H I J K L M N O P Q R S T U V W X Y Z bracketleft backslash bracketright asciicircum u"
			+ "nderscore quoteleft a b c d e f g h i j k l m n o p q r s t u v w x y z braceleft bar braceright asciitilde 16"
			+ "1 exclamdown cent sterling fraction yen florin section currency quotesingle quotedblleft guillemotleft guilsin"
			+ "glleft guilsinglright fi fl 177 endash dagger daggerdbl periodcentered 182 paragraph bullet quotesinglbase quo"
			+ "tedblbase quotedblright guillemotright ellipsis perthousand 191 questiondown 193 grave acute circumflex tilde "
			+ "macron breve dotaccent dieresis 202 ring cedilla 205 hungarumlaut ogonek caron emdash 225 AE 227 ordfeminine 2"
			+ "32 Lslash Oslash OE ordmasculine 241 ae 245 dotlessi 248 lslash oslash oe germandbls";
	/**
	 * Layered on STANDARD: 39 quotesingle replaces quoteright at code 39, and 96 grave replaces
	 * quoteleft at 96.
	 */
	private static final String WIN = "39 quotesingle 96 grave 128 Euro 130 quotesinglbase florin quotedblbase ellipsis dagger daggerdbl circumflex p"
			+ "erthousand Scaron guilsinglleft OE 142 Zcaron 145 quoteleft quoteright quotedblleft quotedblright bullet endas"
			+ "h emdash tilde trademark scaron guilsinglright oe 158 zcaron Ydieresis space 164 currency 166 brokenbar 168 di"
			+ "eresis copyright ordfeminine 172 logicalnot hyphen registered macron degree plusminus twosuperior threesuperio"
			+ "r acute mu 183 periodcentered cedilla onesuperior ordmasculine 188 onequarter onehalf threequarters 192 Agrave"
			+ " Aacute Acircumflex Atilde Adieresis Aring AE Ccedilla Egrave Eacute Ecircumflex Edieresis Igrave Iacute Icirc"
			+ "umflex Idieresis Eth Ntilde Ograve Oacute Ocircumflex Otilde Odieresis multiply Oslash Ugrave Uacute Ucircumfl"
			+ "ex Udieresis Yacute Thorn germandbls agrave aacute acircumflex atilde adieresis aring ae ccedilla egrave eacut"
			+ "e ecircumflex edieresis igrave iacute icircumflex idieresis eth ntilde ograve oacute ocircumflex otilde odiere"
			+ "sis divide oslash ugrave uacute ucircumflex udieresis yacute thorn ydieresis";
	/**
	 * Each . leaves a code empty; codes that MAC does not name keep their STANDARD glyph.
	 */
	private static final String MAC = "39 quotesingle 96 grave 128 Adieresis Aring Ccedilla Eacute Ntilde Odieresis Udieresis aacute agrave acircumfl"
			+ "ex adieresis atilde aring ccedilla eacute egrave ecircumflex edieresis iacute igrave icircumflex idieresis nti"
			+ "lde oacute ograve ocircumflex odieresis otilde uacute ugrave ucircumflex udieresis dagger degree 164 section b"
			+ "ullet paragraph germandbls registered copyright trademark acute dieresis . AE Oslash 177 plusminus . . yen mu "
			+ ". . . . . ordfeminine ordmasculine . ae oslash questiondown exclamdown logicalnot . florin . . guillemotleft g"
			+ "uillemotright ellipsis . Agrave Atilde Otilde OE oe endash emdash quotedblleft quotedblright quoteleft quoteri"
			+ "ght divide 216 ydieresis Ydieresis fraction currency guilsinglleft guilsinglright fi fl daggerdbl periodcenter"
			+ "ed quotesinglbase quotedblbase perthousand Acircumflex Ecircumflex Aacute Edieresis Egrave Iacute Icircumflex "
			+ "Idieresis Igrave Oacute Ocircumflex 241 Ograve Uacute Ucircumflex Ugrave 246 circumflex tilde macron breve dot"
			+ "accent ring cedilla hungarumlaut ogonek caron";
	/**
	 * Layered on WinAnsi: it fills codes 24 to 31, empties 159 and 173 (Ydieresis and hyphen in
	 * WIN), and puts Euro at 160 in place of space.
	 */
	private static final String PDF = "24 breve caron circumflex dotaccent hungarumlaut ogonek ring tilde 128 bullet dagger daggerdbl ellipsis emdash"
			+ " endash florin fraction guilsinglleft guilsinglright minus perthousand quotedblbase quotedblleft quotedblright"
			+ " quoteleft quoteright quotesinglbase trademark fi fl Lslash OE Scaron Ydieresis Zcaron dotlessi lslash 157 sca"
			+ "ron 159 . Euro 173 .";
	/**
	 * Applied alone, not on STANDARD, so codes it does not name stay null; the same holds for
	 * DINGBATS.
	 */
	private static final String SYMBOL = "32 space exclam universal numbersign existential percent ampersand suchthat parenleft parenright asteriskmath "
			+ "plus comma minus period slash zero one two three four five six seven eight nine colon semicolon less equal gre"
			+ "ater question congruent Alpha Beta Chi Delta Epsilon Phi Gamma Eta Iota theta1 Kappa Lambda Mu Nu Omicron Pi T"
			+ "heta Rho Sigma Tau Upsilon sigma1 Omega Xi Psi Zeta bracketleft therefore bracketright perpendicular underscor"
			+ "e radicalex alpha beta chi delta epsilon phi gamma eta iota phi1 kappa lambda mu nu omicron pi theta rho sigma"
			+ " tau upsilon omega1 omega xi psi zeta braceleft bar braceright similar 128 apple 160 Euro Upsilon1 minute less"
			+ "equal fraction infinity florin club diamond heart spade arrowboth arrowleft arrowup arrowright arrowdown degre"
			+ "e plusminus second greaterequal multiply proportional partialdiff bullet divide notequal equivalence approxequ"
			+ "al ellipsis arrowvertex arrowhorizex carriagereturn aleph Ifraktur Rfraktur weierstrass circlemultiply circlep"
			+ "lus emptyset intersection union propersuperset reflexsuperset notsubset propersubset reflexsubset element note"
			+ "lement angle gradient registerserif copyrightserif trademarkserif product radical dotmath logicalnot logicalan"
			+ "d logicalor arrowdblboth arrowdblleft arrowdblup arrowdblright arrowdbldown lozenge angleleft registersans cop"
			+ "yrightsans trademarksans summation parenlefttp parenleftex parenleftbt bracketlefttp bracketleftex bracketleft"
			+ "bt bracelefttp braceleftmid braceleftbt braceex 241 angleright integral integraltp integralex integralbt paren"
			+ "righttp parenrightex parenrightbt bracketrighttp bracketrightex bracketrightbt bracerighttp bracerightmid brac"
			+ "erightbt";
	private static final String DINGBATS = "32 space a1 a2 a202 a3 a4 a5 a119 a118 a117 a11 a12 a13 a14 a15 a16 a105 a17 a18 a19 a20 a21 a22 a23 a24 a25 a"
			+ "26 a27 a28 a6 a7 a8 a9 a10 a29 a30 a31 a32 a33 a34 a35 a36 a37 a38 a39 a40 a41 a42 a43 a44 a45 a46 a47 a48 a49"
			+ " a50 a51 a52 a53 a54 a55 a56 a57 a58 a59 a60 a61 a62 a63 a64 a65 a66 a67 a68 a69 a70 a71 a72 a73 a74 a203 a75 "
			+ "a204 a76 a77 a78 a79 a81 a82 a83 a84 a97 a98 a99 a100 128 a89 a90 a93 a94 a91 a92 a205 a85 a206 a86 a87 a88 a9"
			+ "5 a96 161 a101 a102 a103 a104 a106 a107 a108 a112 a111 a110 a109 a120 a121 a122 a123 a124 a125 a126 a127 a128 "
			+ "a129 a130 a131 a132 a133 a134 a135 a136 a137 a138 a139 a140 a141 a142 a143 a144 a145 a146 a147 a148 a149 a150 "
			+ "a151 a152 a153 a154 a155 a156 a157 a158 a159 a160 a161 a163 a164 a196 a165 a192 a166 a167 a168 a169 a170 a171 "
			+ "a172 a173 a162 a174 a175 a176 a177 a178 a179 a193 a180 a199 a181 a200 a182 241 a201 a183 a184 a197 a185 a194 a"
			+ "198 a186 a195 a187 a188 a189 a190 a191";

	/**
	 * Cache of forName results keyed by the name without its Encoding suffix; only forName touches
	 * it, under the class lock.
	 */
	private static final Map<String, BuiltInEncoding> named = new HashMap<String, BuiltInEncoding>();

	private final String name;
	/**
	 * Exactly 256 entries, null where a code has no glyph; held as given.
	 */
	private final String[] names;
	/**
	 * Unicode character per code, 0 for none; built from the names, except in the ZapfDingbats
	 * table from forName.
	 */
	private final char[] chars;
	/**
	 * Character-to-code map, built on the first indexOf under the instance lock.
	 */
	private Map<Character, Integer> codes;

	/**
	 * An encoding from glyph names per code (null for no glyph); the text comes from the glyph names.
	 */
	public BuiltInEncoding(String name, String[] names) {
		this.name = name;
		this.names = names;
		this.chars = new char[256];
		// names needs at least 256 entries; a name GlyphNames does not know leaves 0, and
		// toUnicode then retries by name.
		for (int i = 0; i < 256; i++) {
			Integer u = names[i] != null ? GlyphNames.lookupCode(names[i]) : null;
			chars[i] = u != null ? (char) u.intValue() : 0;
		}
	}

	/**
	 * The named encodings; "Symbol" and "ZapfDingbats" give the built-in encodings of those fonts.
	 * Returns null for other names. The returned encodings are shared: change copies only.
	 */
	public static synchronized BuiltInEncoding forName(String encodingName) {
		if (encodingName == null) {
			return null;
		}
		// Strips an eight-character Encoding suffix: WinAnsiEncoding and WinAnsi share the key
		// WinAnsi and the cached instance.
		String key = encodingName.endsWith("Encoding") ? encodingName.substring(0, encodingName.length() - 8) : encodingName;
		BuiltInEncoding enc = named.get(key);
		if (enc == null) {
			String[] table = table(key);
			// Unknown names return null without being cached, so each such call runs table again.
			if (table == null) {
				return null;
			}
			enc = new BuiltInEncoding(key, table);
			// Only the exact key ZapfDingbats gets these characters; ZapfDingbatsITC keeps the
			// glyph-name results.
			if (key.equals("ZapfDingbats")) {
				// Codes 33 to 254 with a glyph take dingbatChar and empty codes get 0, while codes
				// 32 and 255 keep the constructor's values.
				for (int c = 33; c < 255; c++) {
					enc.chars[c] = table[c] == null ? 0 : dingbatChar(c);
				}
			}
			// Cached before returning, so later callers get this same instance.
			named.put(key, enc);
		}
		return enc;
	}

	/**
	 * The Unicode character of a ZapfDingbats code: the Dingbats block follows the font's order,
	 * except for the glyphs that Unicode has elsewhere.
	 */
	static char dingbatChar(int c) {
		// Pairs of code then character for glyphs outside the linear runs: code 0x48 gives 0x2605.
		int[] fixed = { 0x48, 0x2605, 0x6C, 0x25CF, 0x6E, 0x25A0, 0x73, 0x25B2, 0x74, 0x25BC, 0x75, 0x25C6, 0x77, 0x25D7, 0xA8, 0x2663, 0xA9, 0x2666, 0xAA, 0x2665, 0xAB, 0x2660, 0xD5, 0x2192, 0xD6, 0x2194, 0xD7, 0x2195 };
		// Steps by two over the pairs; the first match wins.
		for (int i = 0; i < fixed.length; i += 2) {
			if (fixed[i] == c) {
				return (char) fixed[i + 1];
			}
		}
		// A run of ten consecutive codes: 0xAC gives 0x2460 and 0xB5 gives 0x2469.
		if (c >= 0xAC && c <= 0xB5) {
			return (char) (0x2460 + c - 0xAC);
		}
		// Three linear runs: 0x21 gives 0x2701, 0x80 gives 0x2768 and 0xA1 gives 0x2761.
		return (char) (c < 0x80 ? 0x2700 + c - 0x20 : c < 0xA0 ? 0x2768 + c - 0x80 : 0x2700 + c - 0x40);
	}

	/**
	 * The glyph names of a named table (without the "Encoding" suffix), or null.
	 */
	static String[] table(String key) {
		// A fresh array per call, so forName can store it without sharing it with another table.
		String[] names = new String[256];
		// Layers apply in order and later ones overwrite earlier codes, so WinAnsi is STANDARD
		// then WIN, and PDFDoc adds PDF on top of both.
		if (key.equals("Standard")) {
			applyDifferences(names, STANDARD);
		} else if (key.equals("WinAnsi") || key.equals("PDFDoc")) {
			applyDifferences(names, STANDARD);
			applyDifferences(names, WIN);
			if (key.equals("PDFDoc")) {
				applyDifferences(names, PDF);
			}
		} else if (key.equals("MacRoman")) {
			applyDifferences(names, STANDARD);
			applyDifferences(names, MAC);
		} else if (key.equals("Symbol") || key.equals("SymbolSet")) {
			// The alternate names SymbolSet and ZapfDingbatsITC give the same tables.
			applyDifferences(names, SYMBOL);
		} else if (key.equals("ZapfDingbats") || key.equals("ZapfDingbatsITC")) {
			applyDifferences(names, DINGBATS);
		} else {
			return null;
		}
		return names;
	}

	private static void applyDifferences(String[] names, String diffs) {
		// Starts at code 0, so a name before any number fills code 0.
		int code = 0;
		for (String token : diffs.split(" ")) {
			// Only the first character decides: a token starting with a digit sets the next code,
			// anything else fills that code and moves on. Codes past 255 would overrun the array,
			// so the tables must stay within range.
			if (Character.isDigit(token.charAt(0))) {
				code = Integer.parseInt(token);
			} else {
				// For example, 159 . Euro empties 159 and puts Euro at 160.
				names[code++] = token.equals(".") ? null : token;
			}
		}
	}

	/**
	 * A copy with a PDF Differences array applied.
	 */
	public BuiltInEncoding withDifferences(PdfArray differences) throws PDFException {
		// Works on a clone so the shared named tables stay unchanged.
		String[] copy = names.clone();
		int code = 0;
		// A null differences array gives a plain copy.
		for (int i = 0; differences != null && i < differences.size(); i++) {
			PdfObject item = differences.getResolved(i);
			if (item instanceof PdfName) {
				// Names at codes outside 0-255 are dropped, but the code still advances.
				if (code >= 0 && code < 256) {
					copy[code] = ((PdfName) item).getValue();
				}
				code++;
			} else if (item != null) {
				// Any other non-null item, normally a number, sets the next code: [10 /a /b] puts
				// a at 10 and b at 11.
				code = item.intValue();
			}
		}
		// The constructor derives the characters anew from the changed names.
		return new BuiltInEncoding(name, copy);
	}

	public String getName() {
		return name;
	}

	public String[] getNames() {
		// The internal array itself: edits change the glyph names, including those of shared named
		// encodings, but not the char table.
		return names;
	}

	/**
	 * The Unicode character of each code, 0 where there is none.
	 */
	public char[] getCharTable() {
		// Also the internal array, not a copy.
		return chars;
	}

	@Override
	public String glyphName(int code) {
		return code >= 0 && code < 256 ? names[code] : null;
	}

	@Override
	public String toUnicode(int code) {
		if (code < 0 || code > 255) {
			return null;
		}
		// The char table is tried first; the name-based lookup covers codes whose glyph got no
		// character in the table.
		if (chars[code] != 0) {
			return String.valueOf(chars[code]);
		}
		return names[code] != null ? GlyphNames.toUnicode(names[code]) : null;
	}

	@Override
	public synchronized int indexOf(char ch) {
		// Built once, so later edits to the names or chars arrays are not reflected.
		if (codes == null) {
			codes = new HashMap<Character, Integer>();
			// Runs from 255 down so lower codes overwrite higher ones: in WinAnsi space sits at 32
			// and 160, and indexOf(' ') gives 32.
			for (int i = 255; i >= 0; i--) {
				if (chars[i] != 0) {
					codes.put(chars[i], i);
				}
			}
			// A no-break space without a code of its own falls back to the code of the plain
			// space.
			if (!codes.containsKey('\u00A0') && codes.containsKey(' ')) {
				codes.put('\u00A0', codes.get(' '));
			}
		}
		Integer code = codes.get(ch);
		// -1 when the character has no code.
		return code != null ? code.intValue() : -1;
	}
}
