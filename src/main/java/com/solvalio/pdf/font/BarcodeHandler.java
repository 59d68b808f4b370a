package com.solvalio.pdf.font;

/**
 * Barcode handling of a text field.
 */
public interface BarcodeHandler {
	/** Whether the field takes its value from the XFA data. */
	boolean acceptsValue();
}
