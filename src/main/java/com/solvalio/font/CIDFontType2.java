/*
 * Builds an embedded CID font whose glyph lookup depends on the CIDToGIDMap entry of the font
 * dictionary. A stream becomes a table of 16-bit glyph ids; anything else falls back to an
 * identity mapping. The chosen GlyphIdSource feeds a FontSource, which in turn drives the
 * GlyphLayout metrics. Resized copies get a clone of the encoding and metrics derived from the
 * current ones, and they carry the cidToGidMapped flag across.
 */
package com.solvalio.font;

import com.solvalio.text.font.program.FontProgram;
import com.solvalio.text.font.encoding.CIDToGIDMapping;
import com.solvalio.text.font.encoding.FontSource;
import com.solvalio.text.font.encoding.GlyphIdSource;
import com.solvalio.text.font.encoding.IdentityMapping;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;

/**
 * CIDFontType2 is a CID font whose glyph ids can be mapped through the
 * CIDToGIDMap of the font dictionary.
 * 
 */
public class CIDFontType2 extends BaseFontImpl {

	public CIDFontType2(FontProgram font, FontData fontData, float size) throws PDFException {
		super(fontData.baseFontName, null, null, fontData.descriptorObject, fontData.fontOptions);
		// Null here means the entry is missing or is not a stream. An empty stream still yields a
		// non-null, empty table, so it takes the table branch.
		StringBuffer cidToGidMap = readCidToGidMap(fontData.fontDictionary);
		
		GlyphIdSource glyphIds = null;
		
		if (cidToGidMap == null) {
			glyphIds = new IdentityMapping();
			
			PdfObject cidToGidMapping = fontData.fontDictionary.getResolved("CIDToGIDMap");
			// Without a stream, the flag is set only for the name Identity. An absent entry or any
			// other object keeps the identity mapping but leaves the flag unchanged.
			if (cidToGidMapping instanceof PdfName) {
				if (((PdfName) cidToGidMapping).asString().equals("Identity")) {
					cidToGidMapped = true;
				}
			}
		} else {
			glyphIds = new CIDToGIDMapping(cidToGidMap);
			cidToGidMapped = true;
		}
		
		this.encoding = new FontSource(fontData, glyphIds, false, fontData.cidOptions);
		this.metrics = new GlyphLayout(font, this, encoding, size, fontData.cidOptions);
		setEmbedded(true);
	}

	/**
	 * readCidToGidMap reads a byte array from the font dictionary that indicates
	 * the glyph id that should be used for each character.
	 * 
	 * @return the glyph id table, or null if the CIDToGIDMap is not a stream
	 */
	private static StringBuffer readCidToGidMap(PdfDictionary fontDictionary) throws PDFException {
		StringBuffer table = null;
		
		PdfObject cidtogid = fontDictionary.getResolved("CIDToGIDMap");
		if (cidtogid == null ||	!(cidtogid instanceof PdfStream)) {
			return null;
		}

		PdfStream cidToGidStream = (PdfStream) cidtogid;
		
		// the table is big-endian and made of pairs of bytes (16 bit values)
		table = new StringBuffer();
		// A trailing odd byte is ignored because the loop needs both bytes of a pair. For example,
		// bytes 01 2C give one entry, char 0x012C (glyph 300), at index 0, which is the slot for
		// CID 0.
		byte[] data = cidToGidStream.getDecodedData();
		for (int j = 0; j + 1 < data.length; j += 2) {
			// convert the big endian bytes (2 byte sequence) to a simple integer (0-65535)
			// and store in the 2-byte table 
			table.append((char) (((data[j] & 0xff) << 8) | (data[j + 1] & 0xff)));
		}

		return table;
	}
	
	private CIDFontType2(String name, FontSource encSourceUniFactory, FontMetrics2 metricsTemplate, PdfRef fontDict, FontOptions options, float size, boolean cidToGidMapped) {
		super(name, null, encSourceUniFactory, fontDict, options);
		// Metrics are derived from the existing font's metrics, so no FontProgram is needed to
		// build the resized copy.
		metrics = metricsTemplate.derive(this, encSourceUniFactory, size);
		this.cidToGidMapped = cidToGidMapped;
		setEmbedded(true);		
	}

	@Override
	public PDFFont withSize(float newSize) {
		FontOptions options = new FontOptions();
		options.hinting = this.hinting;
		options.shiftX = this.shiftX;
		options.shiftY = this.shiftY;
		options.flags = this.flags;
		options.tracking = this.tracking;
		// Options are rebuilt from this font's current fields, so the copy keeps hinting, shifts,
		// flags and tracking and differs only in size.
		return new CIDFontType2(getName(), (FontSource) encoding.clone(), metrics, getFontDict(), options, newSize, cidToGidMapped);
	}
}
