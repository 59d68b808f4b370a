package com.solvalio.core.text.encoding;

/**
 * Encoding of text for the ZapfDingbats font.
 */
public class ZapfDingbatsEncoder extends TextEncoder {

	/**
	 * Binds TextEncoder to the built-in encoding named ZapfDingbats.
	 */
	public ZapfDingbatsEncoder() {
		super("ZapfDingbats");
	}
}
