/*
 * Keeps converted sample arrays for packed input keys in a map bounded to a fixed capacity. get
 * and put are synchronized on the instance, so several threads can share one cache.
 */
package com.solvalio.n.colorspace;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remembers the converted samples of the most recently used input colours (least recently used
 * entries are dropped beyond the capacity). Keys pack the input samples into a long.
 */
public class ColorSampleCache {
	private final Map<Long, int[]> map;

	public ColorSampleCache(final int capacity) {
		// The true flag selects access order, so get also moves an entry to the newest end.
		// removeEldestEntry then drops the least recently read or written key once size exceeds
		// capacity. Because get changes the order, it is synchronized too.
		map = new LinkedHashMap<Long, int[]>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Long, int[]> eldest) {
				return size() > capacity;
			}
		};
	}

	public synchronized int[] get(long key) {
		return map.get(Long.valueOf(key));
	}

	public synchronized void put(long key, int[] value) {
		map.put(Long.valueOf(key), value);
	}
}
