/*
 * Forward CMap entries from codes to Unicode text. Subclasses supply getUnicode and subEntry, and
 * check guards the inclusive range.
 */
package com.solvalio.font;

import com.solvalio.pdf.PDFException;

import java.util.Set;

/**
 * A mapping of the codes start..end (both included) to text, as read from a CMap.
 */
public abstract class CodeEntry {
	protected final long start;
	protected final long end;

	protected CodeEntry(long start, long end) {
		this.start = start;
		this.end = end;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	public abstract String getUnicode(long code) throws PDFException;

	/**
	 * The part of this entry for the codes from..to.
	 */
	public abstract CodeEntry subEntry(long from, long to);

	/**
	 * Adds the characters of every mapped text to the set.
	 */
	public void collectChars(Set<Character> chars) {
		// Every code in the range is visited, so the cost grows with the range size. A code whose
		// lookup fails is skipped, and null text adds nothing.
		for (long code = start; code <= end; code++) {
			try {
				String s = getUnicode(code);
				for (int i = 0; s != null && i < s.length(); i++) {
					chars.add(s.charAt(i));
				}
			} catch (PDFException e) {
				// a code outside the entry has no text
			}
		}
	}

	protected void check(long code) throws PDFException {
		if (code < start || code > end) {
			throw new PDFException("Code " + code + " outside CMap range");
		}
	}
}
