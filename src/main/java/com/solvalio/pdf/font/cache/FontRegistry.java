package com.solvalio.pdf.font.cache;

import com.solvalio.font.FontDescriptor;
import com.solvalio.font.FontMappings;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.text.font.encoding.Encoding;

import java.awt.Font;
import java.awt.FontMetrics;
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
		return name == null ? 0 : name.toLowerCase().hashCode();
	}

	/**
	 * The characters of a set as one string.
	 */
	public static String joinChars(Set<Character> chars) {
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
		return new PdfFontMetrics(new PDFFont(font), size, null, new Font(font.getFamilyName(), Font.PLAIN, Math.max(1, (int) size)));
	}

	/**
	 * The document's resource of standard font number code (see FontCodes).
	 */
	public PDFFont getFont(int code, String encoding) throws PDFException {
		return loader.getFontCache().loadFont(FontCodes.toName(code), encoding);
	}

	private String standardName(int hash) throws PDFException {
		for (String name : FontCodes.STANDARD_NAMES) {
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
		return loader.getFontCache().loadFont(standardName(hash), "WinAnsiEncoding");
	}

	/**
	 * The standard font whose (full) name has the given hash. Standard fonts are never embedded, so
	 * the mode and characters do not matter.
	 */
	public PDFFont loadStandardFont(int hash, FontLoadMode mode, Set<Character> chars) throws PDFException {
		return loadStandardFont(hash, (String) null);
	}

	public PDFFont loadNamedFont(String fullName, String chars) throws PDFException {
		throw new UnsupportedOperationException("Adding installed fonts to a document comes with issue 7");
	}

	public PDFFont loadFileFont(String path, int faceIndex, FontLoadMode mode, Set<Character> chars) throws PDFException {
		throw new UnsupportedOperationException("Adding installed fonts to a document comes with issue 7");
	}

	public PDFFont loadAppFont(String name, int index, FontLoadMode mode, Set<Character> chars) throws PDFException {
		throw new UnsupportedOperationException("Adding application fonts to a document comes with issue 7");
	}
}
