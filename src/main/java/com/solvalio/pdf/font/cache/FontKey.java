/*
 * Wraps a PDFFont so font resources can serve as hash keys. Equality is delegated to
 * DictionaryComparer on the two font dictionaries. The hash comes from a string built from the
 * BaseFont, Subtype and Encoding entries. A PDFException while reading is printed, and the hash
 * then uses whatever string was built so far. Any exception in equals is reported through
 * Diagnostics and gives false.
 */
package com.solvalio.pdf.font.cache;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.util.Diagnostics;

public class FontKey {
	private PDFFont font;

	public FontKey(PDFFont font) {
		this.font = font;
	}

	/**
	 * The key of a font resource for a font name (a standard font, or a font of that name that is
	 * not embedded).
	 */
	public static FontKey fromName(String name) {
		// The font gets a null loader and the dictionary StandardFont builds for the name, so keys
		// made from names compare by those generated dictionaries.
		return new FontKey(new PDFFont((FontLoader) null, new com.solvalio.core.fonts.StandardFont(name).toDictionary()));
	}

	public PDFFont getFont() {
		return font;
	}

	@Override
	public int hashCode() {
		// For example, BaseFont Helvetica, Subtype Type1 and Encoding WinAnsiEncoding give
		// HelveticaType1WinAnsiEncoding. Absent entries add nothing, so all dictionaries lacking
		// the three entries share one hash.
		String fontID = "";
		try {
			PdfDictionary dict = font.getDictionary();
			PdfName baseFont = (PdfName) dict.getResolved("BaseFont");
			if (baseFont != null) {
				fontID = baseFont.getValue();
			}

			PdfName subType = (PdfName) dict.getResolved("Subtype");
			if (subType != null) {
				fontID += subType.getValue();
			}

			PdfObject encoding = dict.getResolved("Encoding");
			if (encoding != null) {
				fontID += describeEncoding(encoding);
			}
		} catch (PDFException ex) {
			ex.printStackTrace();
		}

		return fontID.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof FontKey) {
			try {
				return DictionaryComparer.isEqual(font.getDictionary(), ((FontKey) obj).font.getDictionary());
			} catch (Exception e) {
				Diagnostics.report(e);

				return false;
			}
		}

		return false;
	}

	/**
	 * A name gives its value. A dictionary gives its BaseEncoding value followed, when Differences
	 * holds a name, by the first such name and the array length. For BaseEncoding WinAnsiEncoding
	 * and Differences [32 /space 65 /A] the result is WinAnsiEncodingspace4. Other types and read
	 * errors give an empty string.
	 */
	private static String describeEncoding(PdfObject encoding) {
		if (encoding instanceof PdfName) {
			return ((PdfName) encoding).getValue();
		}

		if (encoding instanceof PdfDictionary) {
			PdfDictionary encodingDict = (PdfDictionary) encoding;
			try {
				String encodingKey = "";

				// Deal with inherited encodings
				PdfName baseEncoding = (PdfName) encodingDict.getResolved("BaseEncoding");
				if (baseEncoding != null) {
					encodingKey += baseEncoding.getValue();
				}

				PdfArray diffs = (PdfArray) encodingDict.getResolved("Differences");
				if (diffs != null) {
					// Numeric codes are skipped and the loop ends at the first name.
					for (int i = 0; i < diffs.size(); i++) {
						PdfObject diff = diffs.getResolved(i);

						if (diff instanceof PdfName) {
							return encodingKey + ((PdfName) diff).getValue()
									+ diffs.size();
						}
					}
				}

				return encodingKey;
			} catch (PDFException e) {
				return "";
			}
		}

		return "";
	}
}
