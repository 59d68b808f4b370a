/*
 * Binds TextEncoder to WinAnsiEncoding and keeps one shared instance, which
 * TextEncoder.getInstance also returns.
 */
package com.solvalio.core.text.encoding;

/**
 * WinAnsi encoding of text for the Latin standard fonts.
 */
public class StandardEncoder extends TextEncoder {
	private static final StandardEncoder INSTANCE = new StandardEncoder();

	public StandardEncoder() {
		super("WinAnsiEncoding");
	}

	public static StandardEncoder getInstance() {
		return INSTANCE;
	}
}
