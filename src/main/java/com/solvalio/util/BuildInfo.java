/*
 * Static build facts; the private constructor keeps the class from being instantiated, and
 * isInternal answers false.
 */
package com.solvalio.util;

/**
 * Facts about this build of the library.
 */
public class BuildInfo {
	private BuildInfo() {
	}

	/**
	 * Whether this is an internal build that skips the demo watermark: a released build is not.
	 */
	public static boolean isInternal() {
		return false;
	}
}
