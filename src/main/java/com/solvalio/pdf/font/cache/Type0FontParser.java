package com.solvalio.pdf.font.cache;

import com.solvalio.font.CMapParser;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.support.ObjectTypeException;
import com.solvalio.util.Diagnostics;

import java.io.InputStream;

/**
 * <p>
 * Utility for examining type 0 fonts to find their CMaps.
 */
public class Type0FontParser {
	/**
	 * Regular font types
	 */
	public static final String TYPE0 = "Type0", TYPE1 = "Type1", TYPE3 = "Type3", TRUE_TYPE = "TrueType";//$NON-NLS-1$

	/**
	 * Composite font types
	 */
	public static final String CID_TYPE0 = "CIDFontType0", CID_TYPE2 = "CIDFontType2";//$NON-NLS-1$


	/**
	 * Parse a PdfFont dict, including descendants, if any to discover CMaps.
	 * @param dict
	 * @param consumer
	 * @throws PDFException
	 */
	public void parse(PdfDictionary dict, CMapConsumer consumer) throws PDFException {
		CMapParser cmap = Type0FontParser.loadToUnicode(dict);
		if (cmap != null) {
			consumer.accept(cmap);
		}
		
		// load descedant fonts
		if (isType0(dict)) {
			try {
				parseDescendant(dict, consumer);
			} catch (ObjectTypeException e) {
				e.printStackTrace();
			}		
		}
	} 

	/**
	 * Look up the descendant of the font, if any.
	 * @param dict
	 * @param consumer
	 * @throws PDFException
	 * @throws ObjectTypeException
	 */
	private void parseDescendant(PdfDictionary dict, CMapConsumer consumer) throws PDFException, ObjectTypeException {		
		getDescendantFont(dict);
	}

	/**
	 * Traverse a Type0 font to find it's descedant font dict, if
	 * any.
	 * @param dict
	 * @return
	 * @throws PDFException
	 * @throws ObjectTypeException
	 */
	private PdfDictionary getDescendantFont(PdfDictionary dict) throws PDFException, ObjectTypeException {
		PdfArray descendantList = dict.getAs("DescendantFonts", PdfArray.class); //$NON-NLS-1$
		if (descendantList == null) {
			throw new IllegalArgumentException("Composite font dictionary has no descenedant fonts array"); //$NON-NLS-1$
		}
		PdfObject cid = descendantList.getResolved(0);
		return (cid instanceof PdfDictionary) ? (PdfDictionary) cid : null;
	}

	/**
	 * Does this font have subtype equal to "Type0"?
	 * @param spec
	 * @return
	 * @throws PDFException
	 */
	private static boolean isType0(PdfDictionary spec) throws PDFException {
		return spec.get("Subtype") != null //$NON-NLS-1$
				&& spec.get("Subtype").nameEquals(TYPE0); //$NON-NLS-1$
	}

	
	/**
	 * Return the value of the ToUnicode entry of the font, if any.
	 * @param spec
	 * @return
	 */
	private static CMapParser loadToUnicode(PdfDictionary spec) {
		try {
			PdfObject toUnicode = spec.get("ToUnicode"); //$NON-NLS-1$
			if (toUnicode == null) {
				return null;
			} else if (toUnicode instanceof PdfStream) {
				return new CMapParser((PdfStream) toUnicode, false);
			} else if (toUnicode instanceof PdfName) {
				// the predefined CMaps come with fontbox, as for text.font.CMapFactory
				InputStream istr = FontBase.class.getResourceAsStream("/org/apache/fontbox/cmap/" + //$NON-NLS-1$
						((PdfName) toUnicode).getValue());
				if (istr == null) {
					return null;
				} else {
					return new CMapParser(istr, true);
				}
			}
		} catch (Throwable t) {
			Diagnostics.logException(t);
		}
		return null;
	}

}
