/*
 * Stores a free text font size twice in an attribute set: exactly, as a Float under FONT_SIZE, and
 * rounded as Swing's own size, so Swing's views can still lay the text out.
 */
package com.solvalio.pdf.annotation;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Style attributes of free text that Swing's StyleConstants lack: font sizes in fractions of a
 * point.
 */
public class FreeTextStyles {
	/**
	 * Attribute holding the exact font size (a Float, in points).
	 */
	public static final Object FONT_SIZE = "font-size"; //$NON-NLS-1$

	/**
	 * Sets the exact size, and the nearest whole size for Swing's views.
	 */
	public static void setFontSize(MutableAttributeSet attr, float size) {
		// StyleConstants holds only whole sizes, so 10.5 becomes 11 there while 10.5 stays under
		// FONT_SIZE.
		StyleConstants.setFontSize(attr, Math.round(size));
		attr.addAttribute(FONT_SIZE, Float.valueOf(size));
	}

	public static float getFontSize(AttributeSet attr) {
		Object size = attr.getAttribute(FONT_SIZE);
		// Sets written without setFontSize have no Float, so Swing's whole size is used instead.
		return size instanceof Float ? ((Float) size).floatValue() : StyleConstants.getFontSize(attr);
	}
}
