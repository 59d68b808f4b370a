/*
 * Defines rendering hint keys that accept any value, plus plain marker objects to use as values,
 * which match by object identity.
 */
package com.solvalio.pdf.content;

import java.awt.RenderingHints;

/**
 * Custom rendering hint keys and values
 */
public class RenderHints {
	/**
	 * isCompatibleValue returns true for every object, so RenderingHints accepts any value under
	 * this key.
	 */
	public static final RenderingHints.Key KEY_0 = new RenderingHints.Key(0) {
		@Override
		public boolean isCompatibleValue(Object v) {
			return true;
		}
	};
	public static final Object VALUE_0 = new Object();
	/**
	 * Draw quickly rather than well (set to VALUE_FAST): no antialiasing, nearest neighbour
	 * image scaling.
	 */
	public static final RenderingHints.Key KEY_QUALITY = KEY_0;
	/**
	 * This is the very same object as VALUE_0, just as KEY_QUALITY is the same key as KEY_0.
	 */
	public static final Object VALUE_FAST = VALUE_0;

	public static final RenderingHints.Key KEY_1 = new RenderingHints.Key(1) {
		@Override
		public boolean isCompatibleValue(Object v) {
			return true;
		}
	};
	public static final Object VALUE_1 = new Object();
	public static final Object VALUE_2 = new Object();

	public static final RenderingHints.Key KEY_2 = new RenderingHints.Key(2) {
		@Override
		public boolean isCompatibleValue(Object v) {
			return true;
		}
	};
	public static final Object VALUE_3 = new Object();
	public static final Object VALUE_4 = new Object();
}
