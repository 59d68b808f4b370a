/*
 * Binds TextEncoder to the built-in encoding named Symbol.
 */
package com.solvalio.core.text.encoding;

/**
 * Encoding of text for the Symbol font.
 */
public class SymbolEncoder extends TextEncoder {

	public SymbolEncoder() {
		super("Symbol");
	}
}
