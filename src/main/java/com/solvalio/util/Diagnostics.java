/*
 * Thin layer over the java.util.logging logger named com.solvalio: the many message and throwable
 * methods are aliases that map onto info, warning, severe or fine, and the is* queries ask the
 * logger whether a level would be logged, so they follow the logging configuration at run time.
 * The class also holds the licence key check and its constants.
 */
package com.solvalio.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging for the library, and the licence key check.
 */
public class Diagnostics {
	/**
	 * The demo state of a document whose licence was accepted.
	 */
	public static final int LICENSED = 1;

	/**
	 * The licence mode after a key was accepted.
	 */
	public static final int LICENSED_CODE = 18;

	private static final Logger LOG = Logger.getLogger("com.solvalio");

	/**
	 * Checks a licence key for the given product code. The key format is not part of this
	 * library, so no key is accepted and the library stays in demo mode.
	 */
	public static boolean verify(String key, byte product) {
		return false;
	}

	/**
	 * Bits that change how the library runs; none are set.
	 */
	public static int getFlags() {
		return 0;
	}

	public static boolean isDebug() {
		// Debug means FINE is loggable; isDebugEnabled and isEnabled give the same answer.
		return LOG.isLoggable(Level.FINE);
	}

	public static boolean isDebugEnabled() {
		return isDebug();
	}

	public static boolean isEnabled() {
		return isDebug();
	}

	public static boolean isVerbose() {
		// CONFIG ranks above FINE, so verbose is on whenever debug is.
		return LOG.isLoggable(Level.CONFIG);
	}

	public static boolean isTraceEnabled() {
		return LOG.isLoggable(Level.FINEST);
	}

	/**
	 * Whether damaged input is an error rather than a warning; set with the system property
	 * solvalio.strict.
	 */
	public static boolean isStrict() {
		// Read on each call through Boolean.getBoolean, so only the text true, in any case, turns
		// it on.
		return Boolean.getBoolean("solvalio.strict");
	}

	public static void debug(String message) {
		LOG.fine(message);
	}

	public static void log(String message) {
		LOG.info(message);
	}

	public static void logMessage(String message) {
		LOG.info(message);
	}

	public static void warn(String message) {
		LOG.warning(message);
	}

	public static void warning(String message) {
		warn(message);
	}

	public static void logWarning(String message) {
		warn(message);
	}

	public static void logError(String message) {
		LOG.severe(message);
	}

	public static void log(Throwable t) {
		// Logs at WARNING with the throwable's message and stack trace; every other throwable
		// method here ends in this one.
		LOG.log(Level.WARNING, t.getMessage(), t);
	}

	public static void logError(Throwable t) {
		log(t);
	}

	public static void logException(Throwable t) {
		log(t);
	}

	public static void report(Throwable t) {
		log(t);
	}

	public static void handleException(Throwable t) {
		log(t);
	}
}
