/*
 * Turns a sorted char-to-entry map into a list of CharCodeRange pieces and answers lookups by
 * binary search over that list. Consecutive keys that hold the very same entry object, as
 * CMapParser.addRangeMapping stores for a whole range, collapse into one sub-range. getCode and
 * getChars return -1 or null when no piece covers the char or when the piece throws.
 */
package com.solvalio.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.util.Diagnostics;

import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

/**
 * CharCodeMap is a class that manages a character to code mapping. This is built
 * from a series of maps that map characters to codes. Some characters map to 
 * single code sequences, other characters map two or more code sequences. 
 *
 */

public class CharCodeMap {
	private List<CharCodeRange> ranges = new Vector<CharCodeRange>();
	
	/**
	 * constructor
	 */
	public CharCodeMap(TreeMap<Character, CharCodeRange> codes) throws PDFException {
		if (codes.size() == 0) {
			return;
		}
		Iterator<Character> keys = codes.keySet().iterator();
		char start = keys.next();
		char end = start;
		CharCodeRange cur = codes.get(start);
		while (keys.hasNext()) {
            char next = keys.next();
  		    CharCodeRange value = codes.get(next);
		    // This is an identity comparison: only shared objects merge, and equal but distinct
		    // entries start a new piece.
		    if (value == cur) {
		    	end = next;
		    	continue;
		    } 
		    if (start == end) {
		    	CharCodeRange add = cur.subRange(start, start);
		    	ranges.add(add);
		    } else {
		    	ranges.add(cur.subRange(start, end));
		    }			
		    
		    cur = value;
		    start = end = next;
		}
		// The last run is never closed inside the loop, so it is added here.
		ranges.add(cur.subRange(start, end));
	}

	
	/**
	 * getCode gets the code for the character
	 */
	public long getCode(char ch) {
		CharCodeRange range = findRange(ch); 
		if (range != null) {
			try {
				return range.getCode(ch);
			} catch (PDFException e) {
				Diagnostics.log("Error getting char code: " + ch);
			}
		}
		return -1;
	}

	/**
	 * getChars gets the character(s) for the character
	 */
	public char[] getChars(char ch) {
		CharCodeRange range = findRange(ch); 
		if (range != null) {
			try {
				return range.getChars(ch);
			} catch (PDFException e) {
				Diagnostics.log("Error getting char code: " + ch);
			}
		}
		return null;
	}
	
	/**
	 * findRange locates the range of codes for a character
	 */
	private CharCodeRange findRange(char ch) {
		int start = 0;
		int end = ranges.size() - 1;
		CharCodeRange range = null;
		
		// Works because pieces are added in ascending key order from the TreeMap and do not
		// overlap. For example, with pieces A-C and X, "B" is found in the first piece and "M" in
		// neither.
		while (start <= end) {
			int mid = (start + end) / 2;
			range = ranges.get(mid);
			if (ch > range.getEnd()) {
				start = mid + 1;
			} else if (ch >= range.getStart()) {
				return range;
			} else {
				end = mid - 1;
			}
		}
		return null;
	}
}
