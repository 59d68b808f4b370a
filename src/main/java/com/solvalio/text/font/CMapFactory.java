/*
 * Builds a CMapParser over a classpath resource chosen by registry and ordering.
 */
package com.solvalio.text.font;

import com.solvalio.font.CMapParser;
import com.solvalio.pdf.PDFException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The CID to Unicode CMaps of the Adobe character collections, read from the predefined CMaps
 * that come with fontbox (Adobe-ORDERING-UCS2). Other collections map nothing.
 */
public class CMapFactory {

	public static CMapParser forOrdering(String registry, String ordering) throws PDFException {
		// For example, Adobe and Japan1 give /org/apache/fontbox/cmap/Adobe-Japan1-UCS2.
		InputStream in = CMapFactory.class.getResourceAsStream("/org/apache/fontbox/cmap/" + registry + "-" + ordering + "-UCS2");
		// A missing resource gets a stream holding only endcmap, so the parser always receives
		// input.
		if (in == null) {
			in = new ByteArrayInputStream("endcmap".getBytes());
		}
		return new CMapParser(in, false);
	}
}
