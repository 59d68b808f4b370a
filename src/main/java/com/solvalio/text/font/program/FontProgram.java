/*
 * Wraps one fontbox font object in type1, cff or ttf. An OpenType font with CFF outlines sets both
 * ttf, for its cmaps and metrics, and cff, for its glyphs. parse sets these fields and scale once,
 * and later queries test type1, then cff, then ttf to choose a source. Glyphs are found by name,
 * by code through the program's own encoding or cmaps, or by Unicode, with 0 meaning no glyph.
 * Outlines, the built-in encoding and the Unicode set are computed on first use and cached.
 */
package com.solvalio.text.font.program;

import com.solvalio.pdf.text.chars.CharSet;
import com.solvalio.text.font.encoding.BuiltInEncoding;
import com.solvalio.text.font.encoding.Encoding;
import com.solvalio.text.font.encoding.GlyphNames;

import org.apache.fontbox.cff.CFFCIDFont;
import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.CFFParser;
import org.apache.fontbox.cff.CFFType1Font;
import org.apache.fontbox.cff.Type2CharString;
import org.apache.fontbox.ttf.CmapSubtable;
import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.OpenTypeFont;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.fontbox.type1.Type1Font;
import org.apache.fontbox.util.BoundingBox;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A parsed font program (Type 1, bare CFF, TrueType or OpenType), read with fontbox. Glyphs are
 * numbered: by glyph id for TrueType and CFF, by CID for CID-keyed CFF, by the order of the
 * CharStrings for Type 1. Outlines and widths are given in a 1000 unit glyph space, y up.
 */
public class FontProgram {
	public static final int TYPE1 = 1, TRUETYPE = 2, CFF = 3, OPENTYPE = 4;

	private Type1Font type1;
	private CFFFont cff;
	private TrueTypeFont ttf;
	/**
	 * Factor from font units to 1000 units per em, set once by parse or setCff.
	 */
	private double scale = 1;
	/**
	 * Type 1 only: glyph names in glyph id order with .notdef first, and the reverse index from
	 * name to id.
	 */
	private List<String> glyphNames;
	private Map<String, Integer> glyphIndex;
	/**
	 * Filled from the cmap table of TrueType and OpenType programs only.
	 */
	private CmapSubtable unicodeCmap, symbolCmap, macCmap;
	private Encoding encoding;
	private CharSet unicodeMap;
	/**
	 * Scaled outlines by glyph, filled while holding the lock of getOutline.
	 */
	private final Map<Integer, Shape> outlines = new HashMap<Integer, Shape>();

	/**
	 * Parses a font program. For Type 1 data that is not in PFB form, length1 is the size of the
	 * clear-text part (the font file's Length1); other kinds ignore it.
	 */
	public static FontProgram parse(byte[] data, int kind, int length1) throws IOException {
		FontProgram p = new FontProgram();
		if (kind == TYPE1) {
			// A first byte of 0x80 marks the PFB segment header.
			if (data.length > 0 && (data[0] & 0xff) == 0x80) {
				p.type1 = Type1Font.createWithPFB(data);
			} else {
				// Without a usable Length1, the clear part ends just past eexec and the one byte
				// after it; when eexec is missing, indexOf gives -6, so split is 0 and all the
				// data becomes the binary part.
				int split = length1 > 0 && length1 < data.length ? length1 : indexOf(data, "eexec") + 6;
				// Line ends after eexec are put in the clear part, so the binary part starts at
				// the encrypted data.
				while (split < data.length && (data[split] == '\r' || data[split] == '\n')) {
					split++;
				}
				byte[] clear = new byte[split];
				byte[] binary = new byte[data.length - split];
				System.arraycopy(data, 0, clear, 0, split);
				System.arraycopy(data, split, binary, 0, binary.length);
				p.type1 = Type1Font.createWithSegments(clear, binary);
			}
			// A FontMatrix scale of 0.001 gives 0.001 * 1000 = 1, so the units are already 1000
			// per em.
			p.scale = p.type1.getFontMatrix().get(0).doubleValue() * 1000;
			p.glyphNames = new ArrayList<String>(p.type1.getCharStringsDict().keySet());
			// glyph 0 is .notdef, as in the other kinds, so that 0 can mean "no glyph"
			p.glyphNames.remove(".notdef");
			p.glyphNames.add(0, ".notdef");
			p.glyphIndex = new HashMap<String, Integer>();
			for (int i = 0; i < p.glyphNames.size(); i++) {
				p.glyphIndex.put(p.glyphNames.get(i), i);
			}
		} else if (kind == CFF) {
			p.setCff(new CFFParser().parse(data).get(0));
		} else {
			InputStream in = new ByteArrayInputStream(data);
			// An OTTO tag at the start marks OpenType with CFF outlines.
			boolean otf = data.length > 4 && data[0] == 'O' && data[1] == 'T' && data[2] == 'T' && data[3] == 'O';
			p.ttf = otf ? new OTFParser(true).parse(in) : new TTFParser(true).parseEmbedded(in);
			// An OpenType font with CFF outlines takes its glyphs and scale from the CFF table;
			// ttf stays set for its cmaps and metrics.
			if (p.ttf instanceof OpenTypeFont && ((OpenTypeFont) p.ttf).isPostScript()) {
				p.setCff(((OpenTypeFont) p.ttf).getCFF().getFont());
			} else {
				// For example, 2048 units per em gives a scale of 1000 / 2048 ≈ 0.488.
				p.scale = 1000.0 / p.ttf.getUnitsPerEm();
			}
			if (p.ttf.getCmap() != null) {
				p.unicodeCmap = p.ttf.getUnicodeCmap(false);
				// Subtable (3,0) is the Windows symbol cmap and (1,0) the Macintosh Roman one.
				p.symbolCmap = p.ttf.getCmap().getSubtable(3, 0);
				p.macCmap = p.ttf.getCmap().getSubtable(1, 0);
			}
		}
		return p;
	}

	/**
	 * Reads a whole stream and parses it.
	 */
	public static FontProgram load(InputStream in, int kind) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		// The stream is closed here, so the caller must not use it again.
		in.close();
		return parse(out.toByteArray(), kind, 0);
	}

	private void setCff(CFFFont font) {
		cff = font;
		scale = font.getFontMatrix().get(0).doubleValue() * 1000;
	}

	private static int indexOf(byte[] data, String s) {
		outer: for (int i = 0; i + s.length() <= data.length; i++) {
			for (int j = 0; j < s.length(); j++) {
				if (data[i + j] != s.charAt(j)) {
					continue outer;
				}
			}
			return i;
		}
		return -6;
	}

	public String getName() {
		try {
			return type1 != null ? type1.getName() : cff != null ? cff.getName() : ttf.getName();
		} catch (IOException e) {
			return null;
		}
	}

	public int getNumGlyphs() {
		try {
			return type1 != null ? glyphNames.size() : cff != null ? cff.getNumCharStrings() : ttf.getNumberOfGlyphs();
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * True for a CID-keyed CFF program, whose glyphs are numbered by CID.
	 */
	public boolean isCidKeyed() {
		return cff instanceof CFFCIDFont;
	}

	/**
	 * The glyph of a glyph name, 0 (.notdef) when the program has none.
	 */
	public int glyphForName(String name) {
		if (name == null) {
			return 0;
		}
		try {
			if (type1 != null) {
				Integer g = glyphIndex.get(name);
				return g != null ? g.intValue() : 0;
			}
			if (cff instanceof CFFType1Font) {
				return ((CFFType1Font) cff).nameToGID(name);
			}
			if (ttf != null && cff == null) {
				int g = ttf.nameToGID(name);
				// A TrueType name that misses through nameToGID is tried again through the Unicode
				// cmap, using the name's code point.
				if (g <= 0 && unicodeCmap != null && GlyphNames.lookupCode(name) != null) {
					g = unicodeCmap.getGlyphId(GlyphNames.lookupCode(name));
				}
				return Math.max(g, 0);
			}
		} catch (IOException e) {
			return 0;
		}
		return 0;
	}

	/**
	 * The glyph of a character code through the program's own encoding: the built-in encoding of
	 * a Type 1 or CFF program, the symbol or Macintosh cmap of a TrueType program.
	 */
	public int glyphForCode(int code) {
		if (ttf != null) {
			int g = 0;
			if (symbolCmap != null) {
				// The code is tried bare and then offset: base steps 0, 0xF000, 0xF100, 0xF200,
				// and 0xF300 ends the loop, which stops early at the first glyph found.
				for (int base = 0; g == 0 && base <= 0xF200; base += base == 0 ? 0xF000 : 0x100) {
					g = symbolCmap.getGlyphId(base + code);
				}
			}
			if (g == 0 && macCmap != null) {
				g = macCmap.getGlyphId(code);
			}
			if (g == 0 && unicodeCmap != null) {
				g = unicodeCmap.getGlyphId(code);
			}
			// An OpenType font with CFF outlines that finds no glyph in its cmaps goes on to the
			// CFF lookups below.
			if (g > 0 || cff == null) {
				return g;
			}
		}
		if (cff instanceof CFFCIDFont) {
			// For a CID-keyed program the code is taken as the CID itself.
			return code;
		}
		Encoding enc = getEncoding();
		// Other kinds turn the code into a name through the built-in encoding, then the name into
		// a glyph.
		return enc != null ? glyphForName(enc.glyphName(code)) : 0;
	}

	/**
	 * The glyph of a Unicode character, 0 when the program has none.
	 */
	public int glyphForUnicode(int ch) {
		if (unicodeCmap != null) {
			return unicodeCmap.getGlyphId(ch);
		}
		if (glyphNames != null || cff instanceof CFFType1Font) {
			// Without a Unicode cmap this is a linear scan over the glyph names, starting at 1 to
			// skip .notdef.
			for (int g = 1; g < getNumGlyphs(); g++) {
				Integer u = GlyphNames.lookupCode(glyphName(g));
				if (u != null && u.intValue() == ch) {
					return g;
				}
			}
		}
		// Programs with a symbol cmap fall back to the low byte of the character through their own
		// code lookup.
		return symbolCmap != null ? glyphForCode(ch & 0xff) : 0;
	}

	/**
	 * The glyph for a code of a simple font: by its glyph name from the PDF encoding, else by the
	 * program's own encoding.
	 */
	public int glyphFor(int code, String name) {
		int g = name != null ? glyphForName(name) : 0;
		// A glyph of 0 from the name counts as missing, so the code lookup is tried next.
		return g > 0 ? g : glyphForCode(code);
	}

	private String glyphName(int glyph) {
		if (glyphNames != null) {
			return glyph < glyphNames.size() ? glyphNames.get(glyph) : null;
		}
		return cff instanceof CFFType1Font ? cff.getCharset().getNameForGID(glyph) : null;
	}

	/**
	 * The outline of a glyph in glyph space (1000 units per em, y up); empty for a glyph the
	 * program does not have.
	 */
	public synchronized Shape getOutline(int glyph) {
		// A glyph that is missing or fails to parse is cached as an empty path too, so it is not
		// read again.
		Shape s = outlines.get(glyph);
		if (s == null) {
			GeneralPath path = null;
			try {
				if (type1 != null) {
					String name = glyphName(glyph);
					path = name != null ? type1.getPath(name) : null;
				} else if (cff != null) {
					path = charString(glyph).getPath();
				} else if (glyph < ttf.getNumberOfGlyphs()) {
					GlyphData data = ttf.getGlyph().getGlyph(glyph);
					path = data != null ? data.getPath() : null;
				}
			} catch (IOException e) {
				path = null;
			}
			// Outlines are scaled into 1000 units per em here, once per glyph.
			s = path == null ? new GeneralPath() : AffineTransform.getScaleInstance(scale, scale).createTransformedShape(path);
			outlines.put(glyph, s);
		}
		return s;
	}

	private Type2CharString charString(int glyph) throws IOException {
		return cff.getType2CharString(glyph);
	}

	/**
	 * The advance width of a glyph in glyph space.
	 */
	public double getWidth(int glyph) {
		try {
			if (type1 != null) {
				String name = glyphName(glyph);
				return name != null ? type1.getWidth(name) * scale : 0;
			}
			if (cff != null) {
				return charString(glyph).getWidth() * scale;
			}
			return ttf.getAdvanceWidth(glyph) * scale;
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * The program's own encoding: the built-in encoding of a Type 1 or CFF font; null for others.
	 */
	public synchronized Encoding getEncoding() {
		if (encoding == null && (type1 != null || cff instanceof CFFType1Font)) {
			org.apache.fontbox.encoding.Encoding enc = type1 != null ? type1.getEncoding() : ((CFFType1Font) cff).getEncoding();
			String[] names = new String[256];
			for (Map.Entry<Integer, String> e : enc.getCodeToNameMap().entrySet()) {
				// Codes outside 0 to 255 and .notdef entries stay null in the 256-slot table.
				if (e.getKey() >= 0 && e.getKey() < 256 && !".notdef".equals(e.getValue())) {
					names[e.getKey()] = e.getValue();
				}
			}
			encoding = new BuiltInEncoding(getName(), names);
		}
		return encoding;
	}

	/**
	 * The Unicode characters the program has glyphs for.
	 */
	public synchronized CharSet getUnicodeMap() {
		if (unicodeMap == null) {
			Set<Integer> chars = new TreeSet<Integer>();
			if (unicodeCmap != null) {
				// Only the Basic Multilingual Plane is scanned, from 1 to 0xFFFE, so characters
				// beyond it are never included.
				for (int c = 1; c < 0xFFFF; c++) {
					if (unicodeCmap.getGlyphId(c) > 0) {
						chars.add(c);
					}
				}
			} else {
				// Without a Unicode cmap, the code points come from the glyph names through
				// GlyphNames.
				for (int g = 0; g < getNumGlyphs(); g++) {
					Integer u = GlyphNames.lookupCode(glyphName(g));
					if (u != null) {
						chars.add(u);
					}
				}
			}
			int[] codes = new int[chars.size()];
			int i = 0;
			for (Integer c : chars) {
				codes[i++] = c;
			}
			unicodeMap = new CharSet(codes);
		}
		return unicodeMap;
	}

	/**
	 * The character codes the program's own encoding (or its symbol cmap) maps to glyphs.
	 */
	public Set<Integer> getCharCodes() {
		Set<Integer> codes = new TreeSet<Integer>();
		for (int c = 0; c < 256; c++) {
			if (glyphForCode(c) > 0) {
				codes.add(c);
			}
		}
		return codes;
	}

	/**
	 * The font bounding box in glyph space.
	 */
	public Rectangle2D getBounds() {
		try {
			BoundingBox b = type1 != null ? type1.getFontBBox() : cff != null ? cff.getFontBBox() : ttf.getFontBBox();
			return new Rectangle2D.Double(b.getLowerLeftX() * scale, b.getLowerLeftY() * scale, b.getWidth() * scale, b.getHeight() * scale);
		} catch (Exception e) {
			// Any failure, a missing bounding box included, gives a default box from -200 to 800,
			// 1000 units wide.
			return new Rectangle2D.Double(0, -200, 1000, 1000);
		}
	}

	/**
	 * The ascent in glyph space: from the horizontal header of a TrueType program, else the top of
	 * the bounding box.
	 */
	public double getAscent() {
		try {
			if (ttf != null && ttf.getHorizontalHeader() != null) {
				// For example, an ascender of 1638 with 2048 units per em gives 800.
				return ttf.getHorizontalHeader().getAscender() * 1000.0 / ttf.getUnitsPerEm();
			}
		} catch (IOException e) {
			// fall back to the bounding box
		}
		return getBounds().getMaxY();
	}

	/**
	 * The descent in glyph space, negative below the baseline.
	 */
	public double getDescent() {
		try {
			if (ttf != null && ttf.getHorizontalHeader() != null) {
				return ttf.getHorizontalHeader().getDescender() * 1000.0 / ttf.getUnitsPerEm();
			}
		} catch (IOException e) {
			// fall back to the bounding box
		}
		return getBounds().getMinY();
	}
}
