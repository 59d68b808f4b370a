/*
 * Holds one inline image from a content stream and turns it into an ordinary image stream. Two
 * static tables map the short key and filter names allowed in inline dictionaries to their full
 * forms. toStream() builds a stream dictionary with full names and attaches the raw bytes.
 * getImage() hands that stream, with the stored resources, to the font loader once and keeps the
 * result.
 */
package com.solvalio.pdf.content;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.image.RasterImage;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * An inline image (BI ... ID ... EI): its dictionary as written, its data, and the resources
 * that a named colour space is looked up in.
 */
public class InlineImageData {
	/**
	 * Pairs of short and full key names, filled from the flat array below, where even slots are
	 * short names and odd slots their full names.
	 */
	private static final Map<String, String> KEYS = new HashMap<String, String>();
	/**
	 * Short filter names mapped the same way, used only for the value of the Filter key.
	 */
	private static final Map<String, String> FILTERS = new HashMap<String, String>();

	static {
		String[] k = { "BPC", "BitsPerComponent", "CS", "ColorSpace", "D", "Decode", "DP", "DecodeParms", "F", "Filter", "H",
				"Height", "IM", "ImageMask", "I", "Interpolate", "W", "Width", "L", "Length" };
		for (int i = 0; i < k.length; i += 2)
			KEYS.put(k[i], k[i + 1]);
		String[] f = { "AHx", "ASCIIHexDecode", "A85", "ASCII85Decode", "LZW", "LZWDecode", "Fl", "FlateDecode", "RL",
				"RunLengthDecode", "CCF", "CCITTFaxDecode", "DCT", "DCTDecode" };
		for (int i = 0; i < f.length; i += 2)
			FILTERS.put(f[i], f[i + 1]);
	}

	private PdfDictionary dictionary;
	/**
	 * Still encoded: toStream() passes these bytes on as raw data, and the filters named in the
	 * dictionary apply to them.
	 */
	private byte[] data;
	private PdfResources resources;
	private FontLoader fontLoader;
	/**
	 * Cached decoded image; stays null until getImage() succeeds.
	 */
	private RasterImage image;

	public InlineImageData(PdfDictionary dictionary, byte[] data, PdfResources resources, FontLoader fontLoader) {
		this.dictionary = dictionary;
		this.data = data;
		this.resources = resources;
		this.fontLoader = fontLoader;
	}

	/**
	 * The dictionary as written (keys may be abbreviated).
	 */
	public PdfDictionary getDictionary() {
		return dictionary;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * The full name of an abbreviated key, or the key itself.
	 */
	public static String expandKey(String key) {
		// Names not in the table, including names already in full form, pass through unchanged, so
		// expanding twice is harmless.
		String k = KEYS.get(key);
		return k == null ? key : k;
	}

	/**
	 * The image as a stream with full key and filter names.
	 */
	public PdfStream toStream() throws PDFException {
		PdfDictionary d = new PdfDictionary();
		for (Enumeration<String> e = dictionary.keys(); e.hasMoreElements();) {
			String key = e.nextElement();
			// Values are resolved, so the new dictionary holds direct objects rather than
			// references.
			PdfObject value = dictionary.getResolved(key);
			String full = expandKey(key);
			// Only filter names are expanded; other name values such as colour spaces are copied
			// as written.
			if (full.equals("Filter"))
				value = expandFilters(value);
			d.put(full, value);
		}
		// Type and Subtype are set after the copy, so they override any such keys in the inline
		// dictionary.
		d.put("Type", new PdfName("XObject"));
		d.put("Subtype", new PdfName("Image"));
		PdfStream s = new PdfStream(d);
		s.setRawData(data);
		return s;
	}

	/**
	 * The full name of an abbreviated filter name, or the name itself.
	 */
	public static String expandFilter(String name) {
		String f = FILTERS.get(name);
		return f == null ? name : f;
	}

	private static PdfObject expandFilters(PdfObject value) throws PDFException {
		// A single name, an array of names (each element resolved and expanded in turn), or any
		// other value, which is returned as is. For example, [/A85 /Fl] becomes [/ASCII85Decode
		// /FlateDecode].
		if (value instanceof PdfName)
			return new PdfName(expandFilter(((PdfName) value).getValue()));
		if (value instanceof PdfArray) {
			PdfArray a = new PdfArray();
			for (int i = 0; i < ((PdfArray) value).size(); i++)
				a.add(expandFilters(((PdfArray) value).getResolved(i)));
			return a;
		}
		return value;
	}

	/**
	 * The decoded image, made on first use.
	 */
	public synchronized RasterImage getImage() throws PDFException {
		// Synchronized, so concurrent callers build the image once. Without a loader this always
		// returns null. If createImage throws, the field stays null and the next call tries again.
		if (image == null && fontLoader != null)
			image = fontLoader.createImage(toStream(), resources);
		return image;
	}
}
