/*
 * Maps one code to one text, as an entry whose range starts and ends at that code.
 */
package com.solvalio.font;

import com.solvalio.pdf.PDFException;

/**
 * A single code mapped to a text (bfchar, cidchar).
 */
public class StringEntry extends CodeEntry {
	private final String text;

	public StringEntry(long code, String text) {
		super(code, code);
		this.text = text;
	}

	@Override
	public String getUnicode(long code) throws PDFException {
		check(code);
		return text;
	}

	@Override
	public CodeEntry subEntry(long from, long to) {
		// A single code cannot be split, so the entry is its own sub-entry.
		return this;
	}
}
