/*
 * Holds the product version string as one public constant.
 */
package com.solvalio.pdf.version;

/**
 * The product version.
 */
public class VersionInfo {
	public static final String version = "v2020R2";
}
