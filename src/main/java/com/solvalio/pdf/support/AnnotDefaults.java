/*
 * Keeps one process-wide author for new annotations; until one is set, or after it is set to null,
 * the user.name system property is used.
 */
package com.solvalio.pdf.support;

/**
 * Defaults for new annotations.
 */
public class AnnotDefaults {
	private static String author;

	/**
	 * The author (T entry) of new annotations: the one set, else the user name of the system.
	 */
	public static String getDefaultAuthor() {
		return author != null ? author : System.getProperty("user.name");
	}

	public static void setDefaultAuthor(String name) {
		author = name;
	}
}
