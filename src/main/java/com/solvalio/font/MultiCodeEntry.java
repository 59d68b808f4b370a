/*
 * Maps one character to a list of distinct codes and answers code lookups with the first code
 * added.
 */
package com.solvalio.font;

import com.solvalio.pdf.PDFException;

import java.util.ArrayList;
import java.util.List;

/**
 * One character that several codes map to; the first code is its code.
 */
public class MultiCodeEntry extends CharCodeRange {
	private final List<Long> codes = new ArrayList<Long>();

	public MultiCodeEntry(char ch, long code) {
		super(ch, ch);
		codes.add(code);
	}

	public void add(long code) {
		// A code already present is ignored, so the order of first addition is kept.
		if (!codes.contains(code)) {
			codes.add(code);
		}
	}

	@Override
	public long getCode(char ch) throws PDFException {
		check(ch);
		return codes.get(0);
	}

	@Override
	public char[] getChars(char ch) throws PDFException {
		check(ch);
		char[] chars = new char[codes.size()];
		for (int i = 0; i < chars.length; i++) {
			// Each code is narrowed to its low 16 bits.
			chars[i] = (char) codes.get(i).longValue();
		}
		return chars;
	}

	@Override
	public CharCodeRange subRange(char from, char to) {
		// The entry covers a single character, so any sub-range is the entry itself.
		return this;
	}
}
