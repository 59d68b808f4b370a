/*
 * Settles once, at construction, whether the font is composite and which simple base encoding and
 * predefined CMaps apply. Shown strings are split into codes by toCodes, and codes become CIDs
 * through toCid. Text is looked up in the ToUnicode CMap, then the collection CMap, then glyph
 * names from the base encoding and finally the program encoding. glyphFor joins these to pick a
 * glyph in a FontProgram, so setProgramEncoding must run first for lookups that should fall back
 * to the program's names.
 */
package com.solvalio.text.font.encoding;

import com.solvalio.font.CMapOptions;
import com.solvalio.font.FontData;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.support.StreamUtils;
import com.solvalio.text.font.program.FontProgram;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.fontbox.cmap.CMap;
import org.apache.fontbox.cmap.CMapParser;

/**
 * The encoding of a font read from a PDF font dictionary: simple fonts use their /Encoding (with
 * Differences) over the font program's own encoding, composite fonts two-byte codes through their
 * CMap. Text comes from the ToUnicode CMap first. Named CMaps (and the CID to Unicode CMaps of
 * the Adobe collections) are the predefined ones that come with fontbox.
 */
public class FontSource extends Encoding {
	private final FontData data;
	private final GlyphIdSource glyphIds;
	private final boolean builtIn;
	private final CMapOptions options;
	private final boolean composite;
	private final Encoding base;
	private Encoding programEncoding;
	private final CMap predefined;
	private final CMap vertical;
	private final CMap collection;
	/**
	 * Shared by all fonts and reached only through the synchronized predefined method; a name that
	 * failed to parse is stored as null, so it is not retried.
	 */
	private static final Map<String, CMap> PREDEFINED = new HashMap<String, CMap>();

	/**
	 * @param glyphIds
	 *            how codes choose glyphs; null lets the font program decide
	 * @param builtIn
	 *            true when codes go through the font program's own encoding only
	 */
	public FontSource(FontData data, GlyphIdSource glyphIds, boolean builtIn, CMapOptions options) {
		this.data = data;
		this.glyphIds = glyphIds;
		this.builtIn = builtIn;
		this.options = options;
		// A font counts as composite with an embedded CMap, a Type0 subtype or an Identity
		// encoding name; composite fonts then use 2-byte codes.
		composite = data.encodingCMap != null || "Type0".equals(data.subtype) || (data.encodingName != null && data.encodingName.startsWith("Identity"));
		// Composite and built-in fonts have no base encoding, so glyphName gets names from the
		// program encoding (simple fonts only) or gives null.
		base = composite || builtIn ? null : simpleEncoding(data);
		predefined = composite && data.encodingCMap == null ? predefined(data.encodingName) : null;
		// For a vertical (WMode 1) CMap its own mappings are loaded as well, so toCid can find the
		// vertical forms before the horizontal ranges hide them.
		vertical = predefined != null && predefined.getWMode() == 1 ? predefined("own " + data.encodingName) : null;
		collection = composite ? predefined(collectionName(data)) : null;
	}

	/**
	 * A predefined CMap by name; null for Identity CMaps and unknown names.
	 */
	private static synchronized CMap predefined(String name) {
		if (name == null || name.startsWith("Identity")) {
			return null;
		}
		if (!PREDEFINED.containsKey(name)) {
			CMap cmap = null;
			try {
				if (name.startsWith("own ")) {
					// the mappings of a CMap without the one it uses: fontbox looks up the used CMap's
					// ranges first, which hides the vertical forms of a -V CMap
					InputStream in = CMapParser.class.getResourceAsStream("/org/apache/fontbox/cmap/" + name.substring(4));
					// ISO-8859-1 maps every byte to one char and back, so the text replacement
					// leaves all other bytes of the CMap unchanged.
					String text = in == null ? "" : new String(StreamUtils.readAll(in), "ISO-8859-1");
					cmap = new CMapParser().parse(new ByteArrayInputStream(text.replace("usecmap", "pop").getBytes("ISO-8859-1")));
				} else {
					cmap = new CMapParser().parsePredefined(name);
				}
			} catch (IOException e) {
				// not a predefined CMap
			}
			PREDEFINED.put(name, cmap);
		}
		return PREDEFINED.get(name);
	}

	/**
	 * The name of the CID to Unicode CMap of a CID font's Adobe character collection, or null.
	 */
	private static String collectionName(FontData data) {
		try {
			PdfObject info = data.fontDictionary == null ? null : data.fontDictionary.getResolved("CIDSystemInfo");
			if (info instanceof PdfDictionary && ((PdfDictionary) info).getResolved("Ordering") != null) {
				String ordering = ((PdfDictionary) info).getResolved("Ordering").asString();
				return ordering.matches("Japan1|GB1|CNS1|Korea1") ? "Adobe-" + ordering + "-UCS2" : null;
			}
		} catch (PDFException e) {
			// no collection
		}
		return null;
	}

	/**
	 * The codes of a shown string; a named or embedded CMap gives codes of one to four bytes by its
	 * code space.
	 */
	@Override
	public CodeSequence toCodes(byte[] bytes) {
		if (predefined == null && data.encodingCMap == null) {
			return super.toCodes(bytes);
		}
		if (predefined == null) {
			int[] codes = new int[bytes.length];
			int n = 0;
			// Each outer step reads one code, whose length the embedded CMap gives from its code
			// space; n counts the codes.
			for (int i = 0; i < bytes.length; n++) {
				// The end is clamped, so a code cut off at the end of the string takes only the
				// bytes that are present.
				for (int end = Math.min(i + data.encodingCMap.codeLength(bytes, i), bytes.length); i < end; i++) {
					codes[n] = codes[n] << 8 | (bytes[i] & 0xff);
				}
			}
			return new CodeSequence(this, Arrays.copyOf(codes, n));
		}
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		int[] codes = new int[bytes.length];
		int n = 0;
		try {
			while (in.available() > 0) {
				// Each readCode call consumes the bytes of one code by the predefined CMap's code
				// space.
				codes[n++] = predefined.readCode(in);
			}
		} catch (IOException e) {
			// cannot happen on an array
		}
		return new CodeSequence(this, Arrays.copyOf(codes, n));
	}

	private static Encoding simpleEncoding(FontData data) {
		try {
			PdfObject enc = data.fontDictionary == null ? null : data.fontDictionary.getResolved("Encoding");
			if (enc instanceof PdfName) {
				return BuiltInEncoding.forName(((PdfName) enc).getValue());
			}
			if (enc instanceof PdfDictionary) {
				PdfObject baseName = ((PdfDictionary) enc).getResolved("BaseEncoding");
				BuiltInEncoding e = baseName != null ? BuiltInEncoding.forName(baseName.asString()) : null;
				if (e == null) {
					// Without a usable BaseEncoding a symbolic font starts from an empty 256-slot
					// table and other fonts from StandardEncoding, before the Differences apply.
					e = data.symbolic ? new BuiltInEncoding(null, new String[256]) : BuiltInEncoding.forName("StandardEncoding");
				}
				PdfObject diffs = ((PdfDictionary) enc).getResolved("Differences");
				return diffs instanceof PdfArray ? e.withDifferences((PdfArray) diffs) : e;
			}
		} catch (PDFException e) {
			return null;
		}
		// A plain encoding name wins; without one, non-symbolic fonts get StandardEncoding, while
		// symbolic fonts pass null.
		return BuiltInEncoding.forName(data.encodingName != null ? data.encodingName : data.symbolic ? null : "StandardEncoding");
	}

	/**
	 * Sets the font program's own encoding, used for codes the PDF encoding leaves without a name.
	 */
	public void setProgramEncoding(Encoding programEncoding) {
		this.programEncoding = programEncoding;
	}

	public FontData getFontData() {
		return data;
	}

	public CMapOptions getOptions() {
		return options;
	}

	public boolean isComposite() {
		return composite;
	}

	@Override
	public int bytesPerCode() {
		return composite ? 2 : 1;
	}

	private byte[] codeBytes(int code) {
		// The CMaps look codes up by their value, so a code above 0xFFFF keeps all of its bytes.
		if (composite && code >>> 16 != 0)
			return new byte[] { (byte) (code >> 24), (byte) (code >> 16), (byte) (code >> 8), (byte) code };
		// Codes up to 0xFFFF take two bytes in composite fonts (0x3042 gives 0x30 0x42) and only
		// the low byte in simple fonts.
		return composite ? new byte[] { (byte) (code >> 8), (byte) code } : new byte[] { (byte) code };
	}

	/**
	 * The CID of a code of a composite font (through its CMap); other codes stand for themselves.
	 */
	public int toCid(int code) {
		if (composite && data.encodingCMap != null) {
			// The CID is the first char of the string the embedded CMap gives for the code's
			// bytes; a null or empty answer falls through to the lookups below.
			String cid = data.encodingCMap.decode(codeBytes(code), true);
			if (cid != null && cid.length() > 0) {
				return cid.charAt(0);
			}
		}
		int cid = vertical != null ? vertical.toCID(code) : 0;
		// Order: the vertical own mappings, then the full predefined CMap, then the code itself,
		// with 0 read as no mapping; with an Identity CMap, code 0x0102 is CID 0x0102.
		return cid != 0 ? cid : predefined != null ? predefined.toCID(code) : code;
	}

	@Override
	public String glyphName(int code) {
		String name = base != null ? base.glyphName(code) : null;
		// The program encoding fills gaps only for simple fonts; composite fonts have no base, so
		// their name is always null.
		return name == null && programEncoding != null && !composite ? programEncoding.glyphName(code) : name;
	}

	@Override
	public String toUnicode(int code) {
		if (data.toUnicodeCMap != null) {
			// The ToUnicode CMap wins over every other source when it maps the code.
			String s = data.toUnicodeCMap.decode(codeBytes(code), true);
			if (s != null) {
				return s;
			}
		}
		if (collection != null) {
			// For fonts of an Adobe collection the code goes through its CID to the collection's
			// Unicode mapping, and that answer is final.
			return collection.toUnicode(toCid(code));
		}
		String name = composite ? null : glyphName(code);
		return name != null ? GlyphNames.toUnicode(name) : null;
	}

	@Override
	public int indexOf(char ch) {
		if (data.toUnicodeCMap != null) {
			char[] codes = data.toUnicodeCMap.encode(String.valueOf(ch), true);
			if (codes != null) {
				return codes[0];
			}
		}
		int code = base != null ? base.indexOf(ch) : -1;
		return code < 0 && programEncoding != null && !composite ? programEncoding.indexOf(ch) : code;
	}

	@Override
	public boolean isSpace(int code) {
		return composite ? " ".equals(toUnicode(code)) : code == 32;
	}

	/**
	 * The glyph of a code in a font program.
	 */
	public int glyphFor(int code, FontProgram program) {
		int cid = toCid(code);
		if (glyphIds != null) {
			// A GlyphIdSource receives the CID rather than the raw code, together with the glyph
			// name.
			return glyphIds.toGlyph(cid, glyphName(code), program);
		}
		if (composite) {
			// Without a GlyphIdSource, a composite font's CID is its glyph id.
			return cid;
		}
		// Built-in fonts ignore the PDF encoding and use only the program's own code lookup.
		return builtIn ? program.glyphForCode(code) : program.glyphFor(code, glyphName(code));
	}
}
