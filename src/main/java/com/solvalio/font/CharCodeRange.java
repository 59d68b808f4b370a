/*
 * Maps characters back to codes. Subclasses answer getCode for characters in start..end, and check
 * rejects anything outside with a PDFException.
 */
package com.solvalio.font;

import com.solvalio.pdf.PDFException;

/**
 * The reverse of a CMap entry: the characters start..end (both included) and their codes.
 */
public abstract class CharCodeRange {
	protected final char start;
	protected final char end;

	protected CharCodeRange(char start, char end) {
		this.start = start;
		this.end = end;
	}

	public char getStart() {
		return start;
	}

	public char getEnd() {
		return end;
	}

	/**
	 * The (first) code of a character.
	 */
	public abstract long getCode(char ch) throws PDFException;

	/**
	 * Every code of a character, one char per code.
	 */
	public char[] getChars(char ch) throws PDFException {
		// The default returns one char holding the low 16 bits of the code; a subclass with
		// several codes per character overrides it.
		return new char[] { (char) getCode(ch) };
	}

	/**
	 * The part of this range for the characters from..to.
	 */
	public abstract CharCodeRange subRange(char from, char to);

	protected void check(char ch) throws PDFException {
		if (ch < start || ch > end) {
			throw new PDFException("Character " + (int) ch + " outside CMap range");
		}
	}
}
