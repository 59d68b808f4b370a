/*
 * Describes one font file lazily: names and style come from the FontBox naming table, parsed on
 * the first query, while glyph coverage comes from a separate FontProgram load when first asked
 * for. Every name, style and availability getter calls read() first, which runs at most once, even
 * after a failure. A file that fails to parse is marked unavailable, and the names it had not yet
 * read stay null. The utility flag is set from outside and only reported back.
 */
package com.solvalio.pdf.font.program;

import com.solvalio.pdf.LocalFont;
import com.solvalio.pdf.text.chars.CharSet;
import com.solvalio.text.font.program.FontProgram;
import com.solvalio.util.Diagnostics;

import org.apache.fontbox.ttf.NamingTable;
import org.apache.fontbox.ttf.TTFParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A TrueType or OpenType font file on the local system: its names and style, read when first
 * asked for, and the characters it has glyphs for.
 */
public class TrueTypeFont implements LocalFont {
	private final String filePath;
	/**
	 * Stored and returned only; read() parses the file as a single font without it.
	 */
	private final int faceIndex;
	/**
	 * Set once read() has run, whether parsing succeeded or not.
	 */
	private boolean read;
	private boolean unavailable;
	private boolean utility;
	private String fullName;
	private String familyName;
	private String subfamily;
	private String psName;
	private CharSet unicodeMap;

	public TrueTypeFont(String filePath, int faceIndex) {
		this.filePath = filePath;
		this.faceIndex = faceIndex;
	}

	private synchronized void read() {
		if (read) {
			return;
		}
		// Set before parsing, so a failing file is not parsed again on every later call;
		// unavailable records the failure instead.
		read = true;
		try {
			org.apache.fontbox.ttf.TrueTypeFont ttf = new TTFParser(false, true).parse(new File(filePath));
			NamingTable names = ttf.getNaming();
			familyName = names.getFontFamily();
			subfamily = names.getFontSubFamily();
			psName = names.getPostScriptName();
			// Name ID 4, the full font name, from the Macintosh Roman English record; the Windows
			// Unicode US English record (3, 1, 0x409) is tried next.
			String full = names.getName(4, 1, 0, 0);
			if (full == null) {
				full = names.getName(4, 3, 1, 0x409);
			}
			// Without either record the full name is built from family and subfamily, e.g. "Arial"
			// and "Bold" give "Arial Bold".
			fullName = full != null ? full : familyName + " " + subfamily;
			ttf.close();
		} catch (Exception e) {
			// Fields assigned before the failure keep their values; the rest stay null, so getters
			// may return null.
			unavailable = true;
			Diagnostics.log("Cannot read font " + filePath + ": " + e.getMessage());
		}
	}

	/**
	 * True when the file could be read as a font.
	 */
	public boolean isLoadable() {
		read();
		return !unavailable;
	}

	/**
	 * True when the file could not be read.
	 */
	public boolean isUnavailable() {
		read();
		return unavailable;
	}

	public void setUtility(boolean utility) {
		this.utility = utility;
	}

	/**
	 * True for the bundled utility font, which stands in for characters no other font has.
	 */
	public boolean isFallbackCharset() {
		return utility;
	}

	public String getFilePath() {
		return filePath;
	}

	public int getFaceIndex() {
		return faceIndex;
	}

	public String getFullName() {
		read();
		return fullName;
	}

	public String getFamilyName() {
		read();
		return familyName;
	}

	public Set<String> getNames() {
		read();
		Set<String> names = new LinkedHashSet<String>();
		names.add(fullName);
		names.add(familyName);
		names.add(psName);
		// LinkedHashSet keeps the order full, family, PostScript and merges duplicates, so a font
		// whose full and family names are equal lists that name once; a missing name is dropped.
		names.remove(null);
		return names;
	}

	public boolean isBold() {
		read();
		// Substring test ignoring case, so "Bold Italic" counts as bold and italic; a null
		// subfamily counts as neither.
		return subfamily != null && subfamily.toLowerCase().contains("bold");
	}

	public boolean isItalic() {
		read();
		return subfamily != null && (subfamily.toLowerCase().contains("italic") || subfamily.toLowerCase().contains("oblique"));
	}

	/**
	 * The characters the font has glyphs for.
	 */
	public synchronized CharSet getUnicodeMap() {
		// Loaded once, under this object's lock and independently of read(), by parsing the file
		// again as TrueType data.
		if (unicodeMap == null) {
			try {
				FileInputStream in = new FileInputStream(filePath);
				unicodeMap = FontProgram.load(in, FontProgram.TRUETYPE).getUnicodeMap();
			} catch (Exception e) {
				// On any failure a CharSet built from a null array is cached, so the load is not
				// retried.
				unicodeMap = new CharSet((int[]) null);
			}
		}
		return unicodeMap;
	}
}
