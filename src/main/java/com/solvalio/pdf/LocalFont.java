/*
 * Read-only names and file path of an installed font.
 */
package com.solvalio.pdf;

/**
 * A font installed on the local system.
 */
public interface LocalFont {

	String getFullName();

	String getFamilyName();

	String getFilePath();
}
