/*
 * Finds a file's extension from its name alone: "archive.tar.gz" gives "gz", while "notes." and
 * "README" give null.
 */
package com.solvalio.pdf.support;

import java.io.File;

/**
 * File name extensions.
 */
public class FileExtensions {
	/**
	 * The text after the last dot of the file name, or null when there is none.
	 */
	public static String getExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 || dot == name.length() - 1 ? null : name.substring(dot + 1);
	}
}
