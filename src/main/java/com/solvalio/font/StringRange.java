/*
 * Maps each code of a range to its own text, kept in an array indexed from the range start.
 */
package com.solvalio.font;

import com.solvalio.pdf.PDFException;

import java.util.Arrays;

/**
 * A bfrange whose destination is an array: one text per code.
 */
public class StringRange extends CodeEntry {
	private final String[] mappings;

	public StringRange(long from, long to, String[] mappings) {
		super(from, to);
		this.mappings = mappings;
	}

	@Override
	public String getUnicode(long code) throws PDFException {
		check(code);
		// With a start of 0x20, code 0x22 reads mappings[2].
		return mappings[(int) (code - start)];
	}

	@Override
	public CodeEntry subEntry(long from, long to) {
		// Only the texts from from to to, both included, are copied, so the sub-entry indexes from
		// its own start.
		return new StringRange(from, to, Arrays.copyOfRange(mappings, (int) (from - start), (int) (to - start + 1)));
	}
}
