/*
 * Forwards handled throwables to Diagnostics, which logs them at WARNING level.
 */
package com.solvalio.util;

/**
 * Records errors that are handled and not passed on.
 */
public class ErrorLog {
	public static void log(Throwable t) {
		Diagnostics.log(t);
	}
}
