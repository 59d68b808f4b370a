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
	 * Spelled differently from UNKNOWN_NAME. getFieldType returns this value and getTypeName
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
	public String getFieldType() {
		return FALLBACK_SUBTYPE;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	protected void fillNode(RenderState rs) {}

	@Override
	protected void writeBody(PdfOutputStream outputStream) throws PDFException,	IOException {}

	@Override
	protected void writeNode(RenderState rs) throws PDFException {}

	@Override
	protected void applyRenderFlags(RenderState rs, boolean hierarchical) {}

	@Override
	protected void appendValue(StringBuffer buf, boolean forceString) throws UnsupportedEncodingException {}

	@Override
	public String getTypeName() {
		return UNKNOWN_NAME;
	}

	/**
	 * Reports not displayable. Together with isEmpty returning false and the empty overrides,
	 * this type produces no output.
	 */
	@Override
	protected boolean isDisplayable() {
		return false;
	}

	/**
	 * No export value exists, so callers receive null.
	 */
	@Override
	protected String getExportValue() {
		return null;
	}

	@Override
	protected void clearBinding() throws PDFException {}

	@Override
	protected void writeValueAttribute(RenderState rs, String ref) {}

	@Override
	protected void readNodeValue(RenderState rs, RenderState bindNode)	throws PDFException {}

	@Override
	protected void readXfaValue(RenderState rs, RenderState bindNode, String ref) throws PDFException {}

	@Override
	protected void initFromDescriptor(FormField ff, PdfDictionary dict) throws PDFException {}

	@Override
	protected void setValueFromScript(Object value) throws PDFException {}

}
