/*
 * A checked wrapper: callers must catch or declare it, and the cause chain keeps the lower-level
 * error that stopped the parse.
 */
package com.solvalio.xml;

/**
 * Signals XML input that cannot be parsed.
 */
public class XmlParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public XmlParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
