package com.solvalio.pdf.support;

import java.util.Hashtable;

/**
 * Maps int keys to int values. Because get returns -1 for a missing key, a stored -1 cannot be
 * told apart from no mapping.
 */
public class IntIntMap {

	private Hashtable<Integer, Integer> map = new Hashtable<Integer, Integer>();

	/**
	 * Lookup a number in the map and return the result. If the number didn't
	 * map to anything, then -1 is returned.
	 */
	public int get(int i) {
		Integer r = map.get(new Integer(i));
		if (r != null)
			return r;
		else
			return -1;
	}

	/**
	 * Store a mapping in the map.
	 */
	public void put(int i, int value) {
		map.put(new Integer(i), new Integer(value));
	}

	/**
	 * Store a mapping in the map.
	 */
	public void put(int i, Integer value) {
		// Hashtable rejects null, so a null value throws NullPointerException.
		map.put(new Integer(i), value);
	}

	/**
	 * Store a mapping in the map.
	 */
	public void put(Integer i, int value) {
		map.put(i, new Integer(value));
	}
}
