/*
 * Stores int-to-int pairs in a Hashtable, boxing keys and values on insert.
 */
package com.solvalio.pdf.util;

import java.util.Hashtable;

public class IntMap {
	private Hashtable<Integer, Integer> values = new Hashtable<Integer, Integer>();
	
	public int getValue(int key) {
		Integer o = values.get(key);
		// Absent keys yield -1, the same result as a stored -1.
		if (o != null)
			return o.intValue();
		else
			return -1;
	}
	
	public void putValue(int key, int value) {
		values.put(key, value);
	}
	
	public void putValue(int key, Integer value) {
		values.put(key, value);
	}
	
	public void putValue(Integer key, int value) {
		values.put(key, value);
	}
}
