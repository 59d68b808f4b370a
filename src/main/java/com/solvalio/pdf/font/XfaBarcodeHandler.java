/*
 * Barcode handler for XFA fields that takes its type from the element's type attribute and accepts
 * field values.
 */
package com.solvalio.pdf.font;

import com.solvalio.xml.RenderState;

/**
 * Barcode of an XFA field, read from the ui/barcode element of its template.
 */
public class XfaBarcodeHandler implements BarcodeHandler {
	private final String type;

	/**
	 * @throws IllegalArgumentException when the element names no barcode type
	 */
	public XfaBarcodeHandler(RenderState barcode) {
		// A null or empty attribute both reject the element, so a constructed handler always holds
		// a non-empty type.
		type = barcode.getAttribute("type"); //$NON-NLS-1$
		if (type == null || type.length() == 0)
			throw new IllegalArgumentException("Barcode type missing"); //$NON-NLS-1$
	}

	public String getType() {
		return type;
	}

	@Override
	public boolean acceptsValue() {
		return true;
	}
}
