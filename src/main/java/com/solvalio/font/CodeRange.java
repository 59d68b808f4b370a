/*
 * Forward entry whose text is computed from the code's offset from start.
 */
package com.solvalio.font;

import com.solvalio.pdf.PDFException;

/**
 * A bfrange or cidrange: consecutive codes map to consecutive values, the last character of the
 * first value counting up.
 */
public class CodeRange extends CodeEntry {
	private final char[] first;

	public CodeRange(long from, long to, char[] unicode) {
		super(from, to);
		this.first = unicode;
	}

	@Override
	public String getUnicode(long code) throws PDFException {
		check(code);
		char[] chars = first.clone();
		if (chars.length > 0) {
			// Example: with first "A" and start 0x20, code 0x22 gives "C". An empty first value
			// gives an empty string for every code.
			chars[chars.length - 1] += (char) (code - start);
		}
		return new String(chars);
	}

	@Override
	public CodeEntry subEntry(long from, long to) {
		try {
			// The sub-entry starts from the text of from, so later codes continue the same
			// sequence.
			return new CodeRange(from, to, getUnicode(from).toCharArray());
		} catch (PDFException e) {
			return this;
		}
	}
}
