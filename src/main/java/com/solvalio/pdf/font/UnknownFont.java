package com.solvalio.pdf.font;

import com.solvalio.catalog.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.xml.RenderState;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * UnknownFont stands in for an unrecognized type; its operations do nothing.
 *
 */

public class UnknownFont extends FormField {
	
	private static final String UNKNOWN_NAME = "Unknown"; //$NON-NLS-1$
	/**
	 * Spelled differently from UNKNOWN_NAME. getSubtype returns this value and getBaseFontName
	 * returns the other.
	 */
	private static final String FALLBACK_SUBTYPE = "Unkown"; //$NON-NLS-1$

	/**
	 * All arguments go unchanged to FormField; this class sets up nothing of its own.
	 */
	public UnknownFont(AcroForm form, FormField ff, PdfDictionary dict, PdfResources resources, int level, int defaultForegroundColor, NamedDestinations namedDestinations) throws PDFException {
		super(form, ff, dict, resources, level, defaultForegroundColor, namedDestinations);
	}

	@Override
	public String getSubtype() {
		return FALLBACK_SUBTYPE;
	}

	@Override
	public boolean isEmbedded() {
		return false;
	}

	@Override
	protected void fillNode(RenderState rs) {}

	@Override
	protected void writeBody(PdfOutputStream outputStream) throws PDFException,	IOException {}

	@Override
	protected void writeNode(RenderState rs) throws PDFException {}

	@Override
	protected void readWidths(RenderState rs, boolean loadFonts) {}

	@Override
	protected void appendValue(StringBuffer buf, boolean forceString) throws UnsupportedEncodingException {}

	@Override
	public String getBaseFontName() {
		return UNKNOWN_NAME;
	}

	/**
	 * Reports not displayable. Together with isEmbedded returning false and the empty overrides,
	 * this type produces no output.
	 */
	@Override
	protected boolean isDisplayable() {
		return false;
	}

	/**
	 * No font file key exists, so callers receive null.
	 */
	@Override
	protected String getFontFileKey() {
		return null;
	}

	@Override
	protected void loadEncodingTable() throws PDFException {}

	@Override
	protected void setEncodingName(RenderState rs, String encoding) {}

	@Override
	protected void copyMetrics(RenderState rs, RenderState writeState)	throws PDFException {}

	@Override
	protected void mapGlyphs(RenderState rs, RenderState writeState, String encoding) throws PDFException {}

	@Override
	protected void initFromDescriptor(FormField ff, PdfDictionary dict) throws PDFException {}

	@Override
	protected void applyOverrides(Object oriField) throws PDFException {}

}
