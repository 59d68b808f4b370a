/*
 * Reads a CMap program token by token and builds two lookups from it. Codes map to Unicode text,
 * collected by code and turned into a UnicodeMap; Unicode chars map back to codes, collected into
 * a second TreeMap and turned into a CharCodeMap. It also records the code space ranges, which
 * codeLength uses to split byte strings into codes. A later entry for the same code replaces an
 * earlier one, while several codes for one char are merged by addMapping. decode, decodeChars,
 * encode, encodeChar and codeLength read fields that only parse fills, so parse must have run
 * first.
 */
package com.solvalio.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.text.chars.CharSet;
import com.solvalio.pdf.objects.PdfEndToken;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.PdfObjectParser;
import com.solvalio.pdf.support.PdfLexer;
import com.solvalio.util.Diagnostics;

import java.io.InputStream;
import java.util.TreeMap;

/**
 * CMapParser is a class that parses a Character to Unicode string mapping
 * (CMAP). These types of mappings are used by PDF documents to associate
 * characters with Unicode text.
 * 
 */
public class CMapParser extends CMapBase {
	/**
	 * Code-to-text lookup built at the end of parse; decode, decodeChars and getMapping use it.
	 */
	private UnicodeMap codeMap;
	/**
	 * Char-to-code lookup built at the end of parse; encode and encodeChar use it.
	 */
	private CharCodeMap charMap;
	private final boolean vertical;
	/** The code space ranges: byte length, low and high code of each. */
	private java.util.List<long[]> codeSpace;

	/**
	 * constructor
	 * 
	 * @param cmapStream
	 * @param vertical
	 * @throws PDFException
	 */
	public CMapParser(PdfStream cmapStream, boolean vertical) throws PDFException {
		super(cmapStream.getDecodedStream());
		this.vertical = vertical;
	}

	/**
	 * constructor
	 * 
	 * @param cmapStream
	 * @param vertical
	 * @throws PDFException
	 */
	public CMapParser(InputStream cmapStream, boolean vertical) throws PDFException {
		super(cmapStream);
		this.vertical = vertical;
	}

	/**
	 * getter
	 */
	public boolean isVertical() {
		return vertical;
	}

	/**
	 * accessor that returns the parsed mapping
	 */
	public CharSet getMapping() {
		// Builds a fresh CharSet from the parsed codes on every call.
		return codeMap.buildCharSet();
	}
	
	@Override
	protected void parse(InputStream inStream, boolean singleByte) throws PDFException {
		// Keyed by code, so a later section overrides an earlier one for the same code.
		TreeMap<Long, CodeEntry> codes = new TreeMap<Long, CodeEntry>();
		TreeMap<Character, CharCodeRange> chars = new TreeMap<Character, CharCodeRange>();
		codeSpace = new java.util.ArrayList<long[]>();
		PdfLexer lexer = new PdfLexer(inStream);
		PdfObject obj = PdfObjectParser.readToken(lexer);
		// An empty stream is rejected outright instead of producing empty maps.
		if (obj instanceof PdfEndToken) {
			throw new PDFException("ToUnicode stream is invalid");
		}

		while (!(obj instanceof PdfEndToken)) {
			// Parsing stops at endcmap even if more tokens follow.
			if (obj.isKeyword("endcmap")) {
				break;
			}
			// The token after CMapName is taken as the name only when it is a PDF name.
			if (obj.equalsString("CMapName")) {
				obj = PdfObjectParser.readToken(lexer);
				if (obj instanceof PdfName) {
					cmapName = ((PdfName) obj).getValue();
				}
			} else if (obj.isKeyword("begincodespacerange")) {
				// Reads low/high byte string pairs until a token that is not a byte string, such
				// as endcodespacerange. For example, <8140> <9FFC> is stored as {2, 0x8140,
				// 0x9FFC}, with the length taken from the low bound. A low bound not followed by a
				// byte string is dropped.
				for (obj = PdfObjectParser.readSimpleToken(lexer); obj instanceof PdfByteString; obj = PdfObjectParser.readSimpleToken(lexer)) {
					PdfObject hi = PdfObjectParser.readSimpleToken(lexer);
					if (hi instanceof PdfByteString) {
						codeSpace.add(new long[] { ((PdfByteString) obj).getBytes().length, toCode((PdfByteString) obj), toCode((PdfByteString) hi) });
					}
				}
			} else if (obj.isKeyword("beginbfrange")) {
				parseBfRange(lexer, codes, chars);
			} else if (obj.isKeyword("beginbfchar")) {
				parseBfChar(lexer, codes, chars);
			} else if (obj.isKeyword("begincidchar")) {
				parseCidChar(lexer, codes, chars);
			} else if (obj.isKeyword("begincidrange")) {
				parseCidRange(lexer, codes, chars);
			}
			obj = PdfObjectParser.readToken(lexer);
		}
		
		codeMap = new UnicodeMap(codes);
		charMap = new CharCodeMap(chars);
	}

	/**
	 * The number of bytes of the code that starts at offset: the shortest code space range that
	 * holds it; 2 when the CMap has no code space or no range holds it.
	 */
	public int codeLength(byte[] bytes, int offset) {
		// Builds the code one byte at a time and returns the first length that has a matching
		// range of the same byte count. For example, with ranges {1,0x00,0x80} and
		// {2,0x8140,0x9FFC} and bytes 81 40: one byte gives 0x81, outside the one-byte range; two
		// bytes give 0x8140, inside the two-byte range, so the result is 2.
		long code = 0;
		for (int len = 1; len <= 4 && offset + len <= bytes.length; len++) {
			code = code << 8 | (bytes[offset + len - 1] & 0xFF);
			for (long[] range : codeSpace) {
				if (range[0] == len && code >= range[1] && code <= range[2]) {
					return len;
				}
			}
		}
		// Also reached when fewer than four bytes remain and none of them matched.
		return 2;
	}

	/**
	 * decode the byte sequence into one or more unicode character.
	 */
	public String decode(byte[] bytes, boolean decompose) {
		long val = 0;
		if (bytes.length > 4) {
			// The problem is only reported; decoding goes on with all the bytes.
			Diagnostics.report(new RuntimeException("Byte code sequences should not be longer than 4"));
		}
		
		// convert big endian byte codes to long
		for (int i = 0; i < bytes.length; i++) {
			// Big-endian, so bytes 01 02 give 0x0102.
			val = val << 8 | (bytes[i] & 0xFF);
		}

		String uni = codeMap.toUnicode(val);
		// With decompose, the caller gets null for an unmapped code. Otherwise the code itself is
		// used as a char, cut to its low 16 bits, so 0x41 gives "A".
		if (uni == null) {
			if (decompose) {
				return null;
			}
			// not found, return char value
			return String.valueOf((char) val);
		}
		return uni;
	}

	/**
	 * decode the individual chars into one or more unicode characters.
	 */
	public String decodeChars(char[] chars, boolean decompose) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < chars.length; i++) {
			// Each char is looked up as a whole code on its own; unlike decode, no bytes are
			// joined.
			String uni = codeMap.toUnicode(chars[i]);
			if (uni == null) {
				if (decompose) {
					// A single unmapped char under decompose voids the whole result.
					return null;
				}
				sb.append(String.valueOf(chars[i]));
			} else {
				sb.append(uni);
			}
		}

		return sb.toString();
	}

	/**
	 * parseBfRange parses a bfrange section in the CMAP file. While parsing
	 * this section, tables are built that are used to perform character and
	 * string mapping.
	 * 
	 */
	private void parseBfRange(PdfLexer lexer, TreeMap<Long, CodeEntry> codes, TreeMap<Character, CharCodeRange> chars) throws PDFException {
		PdfObject obj = PdfObjectParser.readSimpleToken(lexer);
		while (!(obj instanceof PdfEndToken)) {
			if (obj.isKeyword("endbfrange")) {
				break;
			}
			if (obj instanceof PdfByteString) {
				// Entries come as begin code, end code and destination. A token that is not a byte
				// string where a begin code is expected is skipped.
				PdfByteString begin = (PdfByteString) obj;
				obj = PdfObjectParser.readSimpleToken(lexer);
				if (!(obj instanceof PdfByteString)) {
					throw new PDFException("Invalid CMap mapping.");
				}
				PdfByteString end = (PdfByteString) obj;

				long from = toCode(begin);
				long to = toCode(end);
				checkRangeSpan(from, to);

				obj = PdfObjectParser.readSimpleToken(lexer);
				// A single byte-string destination maps every code in the range to one shared
				// CodeRange. For example, <20> <22> <0041> maps codes 0x20 to 0x22, and because
				// the destination is one char it also adds the char range A to C paired with first
				// code 0x20.
				if (obj instanceof PdfByteString) {
					char[] unicode = toChars((PdfByteString) obj);
					CodeRange range = new CodeRange(from, to, unicode);
					for (long j = from; j <= to; j++) {
						codes.put(j, range);
					}
					// Destinations of two or more chars are mapped forward only; no char is mapped
					// back to these codes.
					if (unicode.length == 1) {
						UnicodeRange chRange = new UnicodeRange(unicode[0], (char) (unicode[0] + (to - from)), from);
						addRangeMapping(chRange, chars);
					}
				} else if (obj.isKeyword("[")) {
					// The array form needs to to be at least from because it allocates one slot
					// per code, and checkRangeSpan lets to < from through.
					if (to < from) {
						throw new PDFException("Invalid CMAP mapping.");
					}
					// Reads exactly to - from + 1 strings; a non-string token before that count
					// throws.
					String[] mappings = new String[(int) (to - from + 1)];
					for (int j = (int) from; j <= to; j++) {
						obj = PdfObjectParser.readSimpleToken(lexer);
						if (!(obj instanceof PdfByteString)) {
							throw new PDFException("Invalid CMAP mapping.");
						}
						char[] unicode = toChars((PdfByteString) obj);
						mappings[(int) (j - from)] = new String(unicode);
					}
					StringRange range = new StringRange(from, to, mappings);
					// add a code to string mapping for each code
					for (long j = from; j <= to; j++) {
						codes.put(j, range);
					}
					// add single char mappings for each code that has a string
					// of length 1
					for (long j = from; j <= to; j++) {
						// Only one-char strings get a reverse mapping, added as one CodeMapping
						// per code.
						if (mappings[(int) (j - from)].length() == 1) {
							char ch = mappings[(int) (j - from)].charAt(0);
							addMapping(ch, new CodeMapping(ch, j), chars);
						}						
					}
					// Skips to the closing ], so any strings beyond the expected count are
					// discarded.
					do {
						obj = PdfObjectParser.readSimpleToken(lexer);
					} while (!(obj instanceof PdfEndToken) && !obj.isKeyword("]"));
				} else {
					throw new PDFException("Invalid CMAP mapping.");
				}
			}
			obj = PdfObjectParser.readSimpleToken(lexer);
		}
	}

	/**
	 * parseCidRange parses a cidrange section in the CMAP file. At this point,
	 * a table is built that is used to perform character mapping.
	 * 
	 */
	private void parseCidRange(PdfLexer lexer, TreeMap<Long, CodeEntry> codes, TreeMap<Character, CharCodeRange> chars) throws PDFException {
		PdfObject obj = PdfObjectParser.readSimpleToken(lexer);
		while (!(obj instanceof PdfEndToken)) {
			if (obj.isKeyword("endcidrange")) {
				break;
			}
			if (obj instanceof PdfByteString) {
				PdfByteString begin = (PdfByteString) obj;
				obj = PdfObjectParser.readSimpleToken(lexer);
				if (!(obj instanceof PdfByteString)) {
					throw new PDFException("Invalid CMap mapping.");
				}
				PdfByteString end = (PdfByteString) obj;

				long from = toCode(begin);
				long to = toCode(end);
				checkRangeSpan(from, to);

				// The CID is read with readToken rather than readSimpleToken, and it must be an
				// integer.
				obj = PdfObjectParser.readToken(lexer);
				if (!(obj instanceof PdfInteger)) {
					throw new PDFException("Invalid CMap mapping.");
				}
				PdfInteger start = (PdfInteger) obj;
				
				// save a code range mapping for each code in the range
				char[] unicode = { (char) start.intValue() };
				// The starting CID is stored as a char, so only its low 16 bits are kept. For
				// example, <0020> <007E> 1 maps codes 0x20 to 0x7E through one CodeRange and adds
				// the CID range 1 to 95 paired with first code 0x20.
				CodeRange range = new CodeRange(from, to, unicode);
				for (long j = from; j <= to; j++) {
					codes.put(j, range);
				}
				// save a character range mapping for the range of characters
				UnicodeRange chRange = new UnicodeRange(unicode[0], (char) (unicode[0] + (to - from)), from);					
				addRangeMapping(chRange, chars);
			}
			obj = PdfObjectParser.readSimpleToken(lexer);
		}
	}

	/**
	 * parseBfChar parses a bfchar section in the CMAP file. At this point, a
	 * table is built that is used to perform character mapping.
	 * 
	 */
	private void parseBfChar(PdfLexer lexer, TreeMap<Long, CodeEntry> codes, TreeMap<Character, CharCodeRange> chars) throws PDFException {
		PdfObject obj = PdfObjectParser.readSimpleToken(lexer);
		while (!(obj instanceof PdfEndToken)) {
			if (obj.isKeyword("endbfchar")) {
				break;
			}
			if (obj instanceof PdfByteString) {
				PdfByteString begin = (PdfByteString) obj;
				long from = toCode(begin);
				obj = PdfObjectParser.readSimpleToken(lexer);
				if (!(obj instanceof PdfByteString)) {
					throw new PDFException("Invalid CMAP mapping.");
				}
				char[] unicode = toChars((PdfByteString) obj);
				// Maps a single code to a whole string, which may hold several chars; a later
				// entry for the same code replaces this one.
				codes.put(from, new StringEntry(from, new String(unicode)));
				if (unicode.length == 1) {
					addMapping(unicode[0], new CodeMapping(unicode[0], from), chars);
				} 
			}
			obj = PdfObjectParser.readSimpleToken(lexer);
		}
	}

	/**
	 * parseCidChar parses a cidchar section in the CMAP file. At this point, a
	 * table is built that is used to perform character mapping.
	 * 
	 */
	private void parseCidChar(PdfLexer lexer, TreeMap<Long, CodeEntry> codes, TreeMap<Character, CharCodeRange> chars) throws PDFException {
		PdfObject obj = PdfObjectParser.readSimpleToken(lexer);
		while (!(obj instanceof PdfEndToken)) {
			if (obj.isKeyword("endcidchar")) {
				break;
			}
			if (obj instanceof PdfByteString) {
				PdfByteString begin = (PdfByteString) obj;
				long from = toCode(begin);
				obj = PdfObjectParser.readToken(lexer);
				if (!(obj instanceof PdfInteger)) {
					throw new PDFException("Invalid CMAP mapping.");
				}
				// The CID becomes one char, keeping only its low 16 bits.
				char[] unicode = { (char) obj.intValue() };
				codes.put(from, new StringEntry(from, new String(unicode)));
				if (unicode.length == 1) {
					addMapping(unicode[0], new CodeMapping(unicode[0], from), chars);
				}
			}
			obj = PdfObjectParser.readSimpleToken(lexer);
		}
	}
	
	/**
	 * addMapping adds a character mapping to a CharCodeRange. The range is a
	 * single code map, unless a second character mapping is detected, in which
	 * case the range is expanded into a MultiCodeEntry.
	 * 
	 */
	private void addMapping(char in, CharCodeRange range, TreeMap<Character, CharCodeRange> chars) throws PDFException {
		// The first code for a char is stored as given. On a second code, the existing entry
		// becomes a MultiCodeEntry seeded with its code for this char, and the new code is then
		// appended. For example, A from 0x41 and then from 0x61 ends as one entry holding both
		// codes.
		CharCodeRange cur = chars.get(in);
		if (cur == null) {
			chars.put(in, range);
		} else {
			if (!(cur instanceof MultiCodeEntry)) {
				// convert a single mapping to multiple mappings
				cur = new MultiCodeEntry(in, cur.getCode(in));
				chars.put(in, cur);
			}
			// add the mapping to an existing multi code entry
			((MultiCodeEntry) cur).add(range.getCode(in));
		}
	}

	/**
	 * checkRangeSpan verifies that a code range does not span more codes than
	 * a 16 bit character range can map.
	 */
	private static void checkRangeSpan(long from, long to) throws PDFException {
		// Ranges with to not above from pass unchecked. Otherwise from must be non-negative and
		// the span at most 65535: <0000> <FFFF> passes, while <0000> <10000> fails. This check
		// also bounds the per-code loops that follow it.
		if (to > from && (from < 0 || to - from > Character.MAX_VALUE)) {
			throw new PDFException("Invalid CMap mapping.");
		}
	}

	/**
	 * addRangeMapping adds all of the character mappings in a UnicodeRange.
	 */
	private void addRangeMapping(UnicodeRange range, TreeMap<Character, CharCodeRange> chars) throws PDFException {
		// Every char in the range gets the same UnicodeRange object. CharCodeMap later merges
		// those chars back into one piece because the values are identical objects.
		int start = range.getStart();
		int end = range.getEnd();
		for (int j = start; j <= end; j++) {
			addMapping((char) j, range, chars);
		}
	}

	public char[] encode(String str, boolean decompose) {
		char[] chars = new char[str.length()];
		for (int i = 0; i < str.length(); i++) {
			// Codes are cut to 16 bits when they are stored as chars.
			long code = charMap.getCode(str.charAt(i));
			// With decompose, any unmapped char makes the whole result null; without it, the char
			// becomes a space.
			if (code != -1) {
				chars[i] = (char) code;
			} else if (decompose) {
				return null;
			} else {
				chars[i] = ' ';
			}
		}
		return chars;
	}

	public char[] encodeChar(char ch, boolean decompose) {
		char[] chars = charMap.getChars(ch);
		// if the character is not found and decompose is false, then return a
		// single zero char because it does not have an encoding in this font
		if (chars == null && !decompose) {
			return new char[1];
		}
		// Null reaches the caller only when decompose is true.
		return chars;
	}
}
