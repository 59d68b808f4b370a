/*
 * Wraps one built-in Encoding, looked up by name, and turns text into bytes in two ways. encode
 * hands the whole string straight to the Encoding. splitRanges cuts the text into runs according
 * to whether the Encoding has a code for each character.
 */
package com.solvalio.core.text.encoding;

import com.solvalio.text.font.encoding.BuiltInEncoding;
import com.solvalio.text.font.encoding.Encoding;

import java.util.Vector;

/**
 * Encodes text for a standard font: WinAnsi for the Latin fonts (StandardEncoder), the built-in
 * encodings of Symbol and ZapfDingbats.
 */
public class TextEncoder {
	private final Encoding encoding;

	protected TextEncoder(String encodingName) {
		encoding = BuiltInEncoding.forName(encodingName);
	}

	public static TextEncoder getInstance() {
		return StandardEncoder.getInstance();
	}

	/**
	 * The codes of a text, one byte per character; with decompose, null when a character cannot
	 * be encoded.
	 */
	public byte[] encode(String text, boolean decompose) {
		return encoding.encode(text, decompose);
	}

	/**
	 * Splits a text into runs of characters the encoding can represent (kind 0) and runs it
	 * cannot (kind 1), each with one byte per character.
	 */
	public Vector<EncodedRange> splitRanges(String text) {
		Vector<EncodedRange> ranges = new Vector<EncodedRange>();
		int start = 0;
		// Empty text makes no runs, because the loop starts at 1. A run closes at i when the
		// character there differs in class from the run's first character, or at the end. With X
		// uncodable, "abX" gives "ab" as kind 0 at i=2 and "X" as kind 1 at i=3.
		for (int i = 1; i <= text.length(); i++) {
			boolean atEnd = i == text.length();
			// atEnd must be tested first: the short-circuit keeps charAt(i) from reading past the
			// last character.
			if (atEnd || (encoding.indexOf(text.charAt(i)) < 0) != (encoding.indexOf(text.charAt(start)) < 0)) {
				String run = text.substring(start, i);
				boolean encodable = encoding.indexOf(text.charAt(start)) >= 0;
				// Kind 1 runs get zero-filled bytes of the run's length, so every range still
				// holds one byte per character.
				ranges.add(new EncodedRange(encodable ? 0 : 1, encodable ? encoding.encode(run, false) : new byte[run.length()]));
				start = i;
			}
		}
		return ranges;
	}
}
