/*
 * Maps a run of consecutive characters to consecutive codes.
 */
package com.solvalio.font;

import com.solvalio.pdf.PDFException;

/**
 * Consecutive characters with consecutive codes, starting at code fromCode.
 */
public class UnicodeRange extends CharCodeRange {
	private final long fromCode;

	public UnicodeRange(char start, char end, long fromCode) {
		super(start, end);
		this.fromCode = fromCode;
	}

	@Override
	public long getCode(char ch) throws PDFException {
		check(ch);
		// With start 'a' and fromCode 100, 'c' gives 102.
		return fromCode + (ch - start);
	}

	@Override
	public CharCodeRange subRange(char from, char to) {
		// The sub-range's first code is shifted by its distance from start, so each character
		// keeps its code.
		return new UnicodeRange(from, to, fromCode + (from - start));
	}
}
