/*
 * Records byte-range replacements keyed by start offset, then rebuilds the array by copying the
 * untouched gaps and inserting each replacement in ascending start order.
 */
package com.solvalio.util.edit;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * Collects replacements of byte ranges and applies them to a byte array in one pass. Ranges are
 * given as start (inclusive) and end (exclusive) offsets into the original data and must not
 * overlap.
 */
public class ByteEditor {
	/**
	 * Maps a start offset to {end, replacement}; a second edit at the same start replaces the
	 * first.
	 */
	private final TreeMap<Integer, Object[]> edits = new TreeMap<Integer, Object[]>();

	public void replace(int start, int end, byte[] replacement) {
		edits.put(start, new Object[] { end, replacement });
	}

	public boolean hasEdits() {
		return !edits.isEmpty();
	}

	public byte[] apply(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		int pos = 0;
		for (Map.Entry<Integer, Object[]> e : edits.entrySet()) {
			int start = e.getKey();
			int end = (Integer) e.getValue()[0];
			// An edit that starts inside a range already replaced is skipped.
			if (start < pos) {
				continue;
			}
			out.write(data, pos, start - pos);
			byte[] replacement = (byte[]) e.getValue()[1];
			out.write(replacement, 0, replacement.length);
			pos = end;
		}
		// Copies the tail after the last edit: replacing [2,4) of a 6-byte array with one byte
		// copies bytes 0 and 1, the replacement, then bytes 4 and 5, giving 5 bytes.
		out.write(data, pos, data.length - pos);
		return out.toByteArray();
	}
}
