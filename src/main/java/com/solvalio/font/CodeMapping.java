/*
 * Reverse entry for exactly one character; subRange returns the same object because it cannot be
 * made smaller.
 */
package com.solvalio.font;

import com.solvalio.pdf.PDFException;

/**
 * One character with one code.
 */
public class CodeMapping extends CharCodeRange {
	private final long code;

	public CodeMapping(char ch, long code) {
		super(ch, ch);
		this.code = code;
	}

	@Override
	public long getCode(char ch) throws PDFException {
		check(ch);
		return code;
	}

	@Override
	public CharCodeRange subRange(char from, char to) {
		return this;
	}
}
