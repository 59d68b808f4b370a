/*
 * An immutable pair of a run kind and that run's bytes, as produced by TextEncoder.splitRanges.
 */
package com.solvalio.core.text.encoding;

/**
 * A run of text and its bytes, one per character: kind 0 when encoded, 1 when the encoding cannot
 * represent it.
 */
public class EncodedRange {
	private final int kind;
	/**
	 * The array is stored and returned as given, so it is shared with the caller.
	 */
	private final byte[] bytes;

	public EncodedRange(int kind, byte[] bytes) {
		this.kind = kind;
		this.bytes = bytes;
	}

	public int getKind() {
		return kind;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
