package com.solvalio.pdf.content;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Names of content stream operators by group.
 */
public class ContentOperators {
	/**
	 * The operators that set a colour space or a colour.
	 */
	public static final Set<String> COLOR_OPERATORS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("G", "g",
			"RG", "rg", "K", "k", "CS", "cs", "SC", "sc", "SCN", "scn")));
}
