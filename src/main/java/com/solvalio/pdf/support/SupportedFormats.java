/*
 * Lists lower-case image extensions without the dot in a fixed set; lookups are case-sensitive,
 * and changing the set throws UnsupportedOperationException.
 */
package com.solvalio.pdf.support;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The image file extensions that can be turned into pages.
 */
public class SupportedFormats {
	public static final Set<String> EXTENSIONS = Collections.unmodifiableSet(new HashSet<String>(
			Arrays.asList("jpg", "jpe", "jpeg", "tif", "tiff", "png", "gif")));
}
