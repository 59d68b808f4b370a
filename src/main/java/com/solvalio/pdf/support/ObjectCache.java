/*
 * Caches values built from PDF objects, keyed by those objects, and holds each value through a
 * soft reference so the garbage collector can reclaim it. Every method is synchronized on the
 * cache, so one instance can be shared between threads.
 */
package com.solvalio.pdf.support;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * A cache of objects built from PDF objects (images, colour spaces), keyed by the PDF object.
 * Values are held softly, so the garbage collector may drop them under memory pressure.
 */
public class ObjectCache<K, V> {
	private final Map<Object, SoftReference<V>> map = new HashMap<Object, SoftReference<V>>();

	public synchronized V get(Object key) {
		SoftReference<V> ref = key != null ? map.get(key) : null;
		// Null means either no entry or an entry whose value was reclaimed, and callers must
		// rebuild in both cases; reclaimed entries stay in the map until remove or clear.
		return ref != null ? ref.get() : null;
	}

	public synchronized void put(K key, V value) {
		if (key != null) {
			map.put(key, new SoftReference<V>(value));
		}
	}

	public synchronized void remove(Object key) {
		map.remove(key);
	}

	public synchronized void clear() {
		map.clear();
	}
}
