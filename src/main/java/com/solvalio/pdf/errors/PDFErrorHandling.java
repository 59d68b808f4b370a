/*
 * Lets rendering record error messages in a per-thread list and later turn them into one
 * PDFException or PrinterException, which also empties the list. It also holds a process-wide XFA
 * switch.
 */
package com.solvalio.pdf.errors;

import com.solvalio.pdf.PDFException;

import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the errors met while a page is rendered or printed, so that rendering can go on and the
 * caller can report them afterwards. Errors are kept per thread.
 */
public class PDFErrorHandling {
	private static final ThreadLocal<List<String>> errors = new ThreadLocal<List<String>>() {
		@Override
		protected List<String> initialValue() {
			// Each thread gets its own empty list the first time it records or checks errors.
			return new ArrayList<String>();
		}
	};

	/**
	 * Unlike the error lists, this switch is shared by all threads.
	 */
	private static boolean throwXFADynamicException = false;

	public static void addError(Throwable t, String message) {
		// Without a message, the throwable's string form is kept.
		errors.get().add(message != null ? message : String.valueOf(t));
	}

	public static void clearErrors() {
		errors.get().clear();
	}

	private static String takeErrors(String message) {
		List<String> list = errors.get();
		if (list.isEmpty())
			return null;
		// Puts the heading and each error on its own line, so "Print failed" with errors a and b
		// gives "Print failed\na\nb"; clearing lets the next check start empty.
		StringBuilder sb = new StringBuilder(message);
		for (String s : list)
			sb.append("\n").append(s);
		list.clear();
		return sb.toString();
	}

	public static void checkForErrors_UsePDFException(String message) throws PDFException {
		String text = takeErrors(message);
		if (text != null)
			throw new PDFException(text);
	}

	public static void checkForErrors_UsePrinterException(String message) throws PrinterException {
		String text = takeErrors(message);
		if (text != null)
			throw new PrinterException(text);
	}

	/**
	 * Whether opening a document with a dynamic XFA form throws (false by default).
	 */
	public static boolean isThrowXFADynamicException() {
		return throwXFADynamicException;
	}

	public static void setThrowXFADynamicException(boolean b) {
		throwXFADynamicException = b;
	}
}
