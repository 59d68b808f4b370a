/*
 * Wraps another encoding and fills its gaps with Latin-1 identity codes, passing glyph names
 * through unchanged.
 */
package com.solvalio.text.font.encoding;

/**
 * A simple encoding extended so that every Latin-1 character can be written: characters the base
 * encoding lacks are written as their own code.
 */
public class ExtendedEncoding extends Encoding {
	private final Encoding base;

	public ExtendedEncoding(Encoding base) {
		this.base = base;
	}

	@Override
	public String toUnicode(int code) {
		String s = base.toUnicode(code);
		return s != null ? s : String.valueOf((char) code);
	}

	@Override
	public String glyphName(int code) {
		return base.glyphName(code);
	}

	@Override
	public int indexOf(char ch) {
		int code = base.indexOf(ch);
		// For example 0xE9 missing from the base gives code 0xE9, while a character above 0xFF
		// keeps -1.
		return code >= 0 || ch > 0xFF ? code : ch;
	}
}
