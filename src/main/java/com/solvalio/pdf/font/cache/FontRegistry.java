/*
 * Provides fonts for new text. The static helpers build standard fonts and metrics without a
 * document. The instance methods add fonts to their loader's document through its FontCache and
 * wrap the returned resource in a PDFFont. Standard fonts are found by code or by a
 * case-insensitive hash of their plain or full name. Installed fonts are matched against the full
 * names of local fonts by LocalFontLoader, and their files are read and added through the font
 * cache.
 */
package com.solvalio.pdf.font.cache;

import com.solvalio.font.FontDescriptor;
import com.solvalio.font.FontMappings;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.text.font.encoding.Encoding;

import com.solvalio.pdf.LocalFont;
import com.solvalio.pdf.font.program.LocalFontLoader;
import com.solvalio.pdf.objects.PdfRef;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Set;

/**
 * The fonts available for new text in a document: the standard 14 fonts, found by name, number or
 * name hash, and added to the document through its font cache.
 */
public class FontRegistry {
	private final FontLoader loader;

	public FontRegistry(FontLoader loader) {
		this.loader = loader;
	}

	/**
	 * A hash of a font name, ignoring case.
	 */
	public static int hashName(String name) {
		// Lower-casing first gives "Helvetica" and "HELVETICA" the same hash. A null name hashes
		// to 0.
		return name == null ? 0 : name.toLowerCase().hashCode();
	}

	/**
	 * The characters of a set as one string.
	 */
	public static String joinChars(Set<Character> chars) {
		// The characters come out in the set's iteration order, and a null set gives an empty
		// string.
		StringBuilder sb = new StringBuilder();
		if (chars != null) {
			for (Character c : chars) {
				sb.append(c.charValue());
			}
		}
		return sb.toString();
	}

	/**
	 * A standard font resource (not added to any document) by name; null for other names.
	 */
	public static PDFFont lookup(String name) {
		PdfDictionary dict = FontCache.standardFontDictionary(name, "WinAnsiEncoding");
		// The null loader means the font is not tied to any document.
		return dict != null ? new PDFFont((FontLoader) null, dict) : null;
	}

	/**
	 * A standard font at a size; null for other names.
	 */
	public static com.solvalio.font.PDFFont createFont(String name, float size, FontDescriptor descriptor, Encoding encoding) {
		return FontMappings.createFont(name, size, encoding, descriptor);
	}

	/**
	 * Metrics of a standard font at a size.
	 */
	public static FontMetrics getMetrics(String name, float size) {
		com.solvalio.font.PDFFont font = FontMappings.createFont(name, size, null, null);
		if (font == null) {
			return null;
		}
		// The Java font uses the font's family name, plain style, and the size truncated to an int
		// of at least 1. For example, 0.5 becomes 1 and 10.7 becomes 10.
		return new PdfFontMetrics(new PDFFont(font), size, null, new Font(font.getFamilyName(), Font.PLAIN, Math.max(1, (int) size)));
	}

	/**
	 * The document's resource of standard font number code (see FontCodes).
	 */
	public PDFFont getFont(int code, String encoding) throws PDFException {
		// Codes out of range load Helvetica, because toName falls back to 0.
		return loader.getFontCache().loadFont(FontCodes.toName(code), encoding);
	}

	private String standardName(int hash) throws PDFException {
		for (String name : FontCodes.STANDARD_NAMES) {
			// A hash matches either the plain name or the StandardFont full name. The first match
			// in STANDARD_NAMES order wins.
			if (hashName(name) == hash || hashName(new com.solvalio.core.fonts.StandardFont(name).getFullName()) == hash) {
				return name;
			}
		}
		throw new PDFException("No standard font with hash " + hash);
	}

	/**
	 * The standard font whose (full) name has the given hash, by name only.
	 */
	public PDFFont loadStandardFont(int hash, String chars) throws PDFException {
		// Standard fonts are always loaded with WinAnsiEncoding.
		return loader.getFontCache().loadFont(standardName(hash), "WinAnsiEncoding");
	}

	/**
	 * The standard font whose (full) name has the given hash. Standard fonts are never embedded, so
	 * the mode and characters do not matter.
	 */
	public PDFFont loadStandardFont(int hash, FontLoadMode mode, Set<Character> chars) throws PDFException {
		return loadStandardFont(hash, (String) null);
	}

	/**
	 * An installed font, found by its full name, embedded in the document.
	 */
	public PDFFont loadNamedFont(String fullName, String chars) throws PDFException {
		// The first local font whose full name matches, ignoring case, is loaded as face 0 of its
		// file.
		for (LocalFont font : LocalFontLoader.getLocalFonts()) {
			if (fullName.equalsIgnoreCase(font.getFullName())) {
				return loadFileFont(font.getFilePath(), 0, null, null);
			}
		}
		throw new PDFException("Font not installed: " + fullName);
	}

	/**
	 * The font program of a file (TrueType, or Type 1 in a .pfb file) embedded in the document.
	 */
	public PDFFont loadFileFont(String path, int faceIndex, FontLoadMode mode, Set<Character> chars) throws PDFException {
		try {
			InputStream in = new FileInputStream(path);
			try {
				// Files ending in ".pfb", in any case, are read as Type 1, and every other file as
				// TrueType. The stream is closed in the finally block whether loading succeeds or
				// not.
				Font font = loader.getFontCache().loadFont(in, path.toLowerCase().endsWith(".pfb") ? Font.TYPE1_FONT : Font.TRUETYPE_FONT,
						new Hashtable<String, PdfRef>());
				// The font is added through the font cache, and the PDFFont wraps the reference it
				// returns.
				return new PDFFont(loader, loader.getFontCache().addFont(font, true, 0));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new PDFException("Cannot read font " + path, e);
		} catch (FontFormatException e) {
			throw new PDFException("Cannot read font " + path, e);
		}
	}

	/**
	 * A font of the Java runtime, by name and style: its installed file embedded when there is one,
	 * else the standard font of its family.
	 */
	public PDFFont loadAppFont(String name, int index, FontLoadMode mode, Set<Character> chars) throws PDFException {
		// The Java font is made at size 1 with the index as its style. Its font name is matched
		// against the installed fonts' full names, ignoring case.
		Font font = new Font(name, index, 1);
		for (LocalFont local : LocalFontLoader.getLocalFonts()) {
			if (font.getFontName().equalsIgnoreCase(local.getFullName())) {
				return loadFileFont(local.getFilePath(), 0, mode, chars);
			}
		}
		PdfRef ref = loader.getFontCache().addFont(font, true, 0);
		// A null reference from addFont is turned into an exception, so callers never get a
		// PDFFont without a resource.
		if (ref == null) {
			throw new PDFException("Font not available: " + name);
		}
		return new PDFFont(loader, ref);
	}
}
