/*
 * Barcode handler that declines every value, so the field keeps its own.
 */
package com.solvalio.pdf.font;

/**
 * Used when the barcode of a field cannot be handled: the field keeps its own value.
 */
public class NullBarcodeHandler implements BarcodeHandler {
	@Override
	public boolean acceptsValue() {
		return false;
	}
}
