/*
 * Looks up user-visible strings in one resource bundle loaded when the class initializes. Every
 * public constant refers to the same instance, and get does the same lookup as getString.
 */
package com.solvalio.pdf.support;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The library's user-visible texts, read from the localizer properties bundle. A key that is
 * missing gives the key itself.
 */
public class Localizer {
	public static final Localizer INSTANCE = new Localizer("com.solvalio.pdf.support.localizer");
	public static final Localizer DEFAULT = INSTANCE;
	public static final Localizer instance = INSTANCE;
	public static final Localizer messages = INSTANCE;
	public static final Localizer bundle = INSTANCE;

	private ResourceBundle resources;

	private Localizer(String baseName) {
		// getBundle picks the default locale's properties. If no bundle exists it throws
		// MissingResourceException, which fails class initialization.
		resources = ResourceBundle.getBundle(baseName);
	}

	public String getString(String key) {
		try {
			return resources.getString(key);
		} catch (MissingResourceException x) {
			return key;
		}
	}

	public String get(String key) {
		return getString(key);
	}
}
