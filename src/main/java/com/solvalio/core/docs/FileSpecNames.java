/*
 * Turns a name into a portable file-spec name by fixing separators and masking characters outside
 * printable ASCII.
 */
package com.solvalio.core.docs;

/**
 * File names for file specifications (ISO 32000 7.11.2).
 */
public class FileSpecNames {
	/**
	 * The F entry for a Unicode file name (UF): the name with '/' as separator and the
	 * characters outside printable ASCII replaced by '_'.
	 */
	public static String toFileSpecName(String name) {
		if (name == null)
			return null;
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Backslash is checked first and becomes '/'; for example, "dir\café.pdf" gives
			// "dir/caf_.pdf", and a character outside the BMP, being two chars, gives two
			// underscores.
			sb.append(c == '\\' ? '/' : c < 32 || c > 126 ? '_' : c);
		}
		return sb.toString();
	}
}
