/*
 * Gives the default standard font and a name lookup that defers to StandardFont.forName.
 */
package com.solvalio.core.fonts;

/**
 * The standard fonts.
 */
public class StandardFonts {
	/**
	 * Helvetica.
	 */
	public static final StandardFont DEFAULT = new StandardFont("Helvetica");

	/**
	 * The standard font of a name or alias; null for other names.
	 */
	public static StandardFont lookup(String name) {
		return StandardFont.forName(name);
	}
}
