/*
 * Switches extra checks from a JVM system property read on each call.
 */
package com.solvalio.util;

/**
 * Extra consistency checks, on when the system property solvalio.debug is true.
 */
public class Debug {
	public static boolean isEnabled() {
		return Boolean.getBoolean("solvalio.debug");
	}
}
