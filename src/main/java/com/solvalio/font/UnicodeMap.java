/*
 * Maps character codes to Unicode strings. It compresses a sorted code-to-entry map into ranges
 * and then binary-searches those ranges. The constructor walks the TreeMap keys in ascending order
 * and groups keys that are next to each other in that order and point to the same CodeEntry
 * object. toUnicode finds the range that holds a code. buildCharSet gathers every character that
 * the ranges produce.
 */
package com.solvalio.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.text.chars.CharSet;
import com.solvalio.util.Diagnostics;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class UnicodeMap {
	private List<CodeEntry> ranges = new Vector<>();

	public UnicodeMap(TreeMap<Long, CodeEntry> unicodeCharsMap) throws PDFException {
		/*
		 * Consecutive codes that map to the same entry are grouped into one range.
		 */
		if (unicodeCharsMap.size() == 0) {
			// An empty map leaves ranges empty, so toUnicode returns null for every code.
			return;
		}

		Iterator<Long> iterator = unicodeCharsMap.keySet().iterator();
		long rangeStart = iterator.next();
		long rangeEnd = rangeStart;
		CodeEntry rangeItem = unicodeCharsMap.get(rangeStart);
		while (iterator.hasNext()) {
			long index = iterator.next();
			CodeEntry nextItem = unicodeCharsMap.get(index);
			// This is an identity comparison, so only the same CodeEntry object extends a range.
			// For example, keys 10, 11 and 12 all mapped to entry A become one range 10..12 built
			// by subEntry.
			if (nextItem == rangeItem) {
				rangeEnd = index;
				continue;
			}

			if (rangeStart == rangeEnd) {
				// Single character range, store only the character
				ranges.add(new StringEntry(rangeStart, rangeItem.getUnicode(rangeStart)));
			} else {
				// Add the range sub-range to the UnicodeMap
				CodeEntry re = rangeItem.subEntry(rangeStart, rangeEnd);
				ranges.add(re);
			}

			// Reset the range.
			rangeItem = nextItem;
			rangeStart = index;
			rangeEnd = index;
		}

		// Must not forget to add the last range.
		if (rangeStart == rangeEnd) {
			ranges.add(new StringEntry(rangeStart, rangeItem.getUnicode(rangeStart)));
		} else {
			// The loop stores a range only when the entry changes, so the last run is still
			// pending here.
			ranges.add(rangeItem.subEntry(rangeStart, rangeEnd));
		}
	}

	public String toUnicode(long charCode) {
		CodeEntry re = findRange(charCode);
		if (re != null) {
			try {
				return re.getUnicode(charCode);
			} catch (PDFException e) {
				Diagnostics.log("Error getting Unicode - char code: " + charCode + ", range: " + re.getStart() + " -> " + re.getEnd());
			}
		}

		return null;
	}

	/**
	 * The binary search depends on ranges being ascending and non-overlapping, which the TreeMap
	 * order provides. For ranges [1..3] and [5..5], code 4 moves left from [5..5] and then right
	 * past [1..3], so first passes last and the result is null.
	 */
	private CodeEntry findRange(long charCode) {
		int first = 0;
		int last = ranges.size() - 1;
		int nextIndex = 0;

		while (first <= last) {
			int index = (first + last) / 2;
			CodeEntry re = ranges.get(index);

			if (charCode > re.getEnd()) {
				first = index + 1;
			} else if (charCode >= re.getStart()) {
				return re;
			} else {
				last = index - 1;
			}
		}

		return null;
	}

	public CharSet buildCharSet() {
		Set<Character> characterSet = new HashSet<>();
		for (CodeEntry codeEntry : ranges) {
			codeEntry.collectChars(characterSet);
		}

		// Returns null rather than an empty CharSet when no range contributes characters. The
		// order of characters in buffer follows HashSet iteration and is unspecified.
		if (characterSet.size() > 0) {
			char buffer[] = new char[characterSet.size()];
			int idx = 0;
			for (char ch : characterSet) {
				buffer[idx++] = ch;
			}

			return new CharSet(buffer);
		}

		return null;
	}

}
