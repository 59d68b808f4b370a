/*
 * Keeps the transfer setting's key and its functions as parsed; it overrides nothing of
 * GStateParameter.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.n.function.PdfFunction;

/**
 * TR / TR2: transfer functions for the four colour components. Output to the screen or an image
 * is not adjusted by them.
 */
public class SetTransferFunction extends GStateParameter {
	private String key;
	private PdfFunction[] functions;

	public SetTransferFunction(String key, PdfFunction[] functions) {
		this.key = key;
		this.functions = functions;
	}
}
