/*
 * Builds an immutable set of chars from a list of codes. It merges the codes into sorted, disjoint
 * ranges kept in two parallel arrays, answers membership by a binary search over those ranges, and
 * reports the ranges and how many bytes the codes need.
 */
package com.solvalio.pdf.text.chars;

import java.util.Arrays;
import java.util.Set;

/**
 * A set of Unicode characters, kept as sorted ranges of consecutive characters: the characters a
 * font can show or a CMap maps to.
 */
public class CharSet {
	private final char[] starts;
	private final char[] ends;

	/**
	 * A set of the given characters; null gives the empty set.
	 */
	public CharSet(int[] codes) {
		// Sorts a copy, so the caller's array keeps its order.
		int[] sorted = codes == null ? new int[0] : codes.clone();
		Arrays.sort(sorted);
		char[] s = new char[sorted.length];
		char[] e = new char[sorted.length];
		int n = 0;
		for (int c : sorted) {
			if (c < 0 || c > 0xFFFF) {
				continue;
			}
			// A code equal to the current range's end, or one past it, extends that range, so
			// duplicates and neighbours merge: 65, 66, 67, 70, 70 gives [65, 67] and [70, 70].
			if (n > 0 && c <= e[n - 1] + 1) {
				e[n - 1] = (char) Math.max(c, e[n - 1]);
			} else {
				s[n] = e[n] = (char) c;
				n++;
			}
		}
		starts = Arrays.copyOf(s, n);
		ends = Arrays.copyOf(e, n);
	}

	public CharSet(char[] chars) {
		// Unlike the int[] constructor, this one needs a non-null array, since toInts reads its
		// length.
		this(toInts(chars));
	}

	private static int[] toInts(char[] chars) {
		int[] codes = new int[chars.length];
		for (int i = 0; i < chars.length; i++) {
			codes[i] = chars[i];
		}
		return codes;
	}

	public int getRangeCount() {
		return starts.length;
	}

	/**
	 * Range i as { first, last } (both included).
	 */
	public char[] getRange(int i) {
		return new char[] { starts[i], ends[i] };
	}

	public boolean containsChar(char ch) {
		// For an empty set hi is -1, so the loop never runs and the result is false.
		int lo = 0, hi = starts.length - 1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			if (ch < starts[mid]) {
				hi = mid - 1;
			} else if (ch > ends[mid]) {
				lo = mid + 1;
			} else {
				return true;
			}
		}
		return false;
	}

	public boolean containsAnyChar(Set<Character> chars) {
		for (Character ch : chars) {
			if (containsChar(ch.charValue())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 1 when every character is below 256, else 2.
	 */
	public int getByteCount() {
		// The last end is the largest char, because the ranges are sorted; an empty set counts as
		// 1.
		return ends.length == 0 || ends[ends.length - 1] < 256 ? 1 : 2;
	}
}
