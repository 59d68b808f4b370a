/*
 * Boolean viewer preferences, read and written by entry name; the constants are the names to pass.
 */
package com.solvalio.pdf;

/**
 * The viewer preferences of a document (the catalog's ViewerPreferences dictionary).
 */
public abstract class DocumentViewPrefs {
	/**
	 * Each constant is the exact key that getPreference and setPreference expect.
	 */
	public static final String HIDE_TOOLBAR = "HideToolbar";
	public static final String HIDE_MENUBAR = "HideMenubar";
	public static final String HIDE_WINDOW_UI = "HideWindowUI";
	public static final String FIT_WINDOW = "FitWindow";
	public static final String CENTER_WINDOW = "CenterWindow";
	public static final String DISPLAY_DOC_TITLE = "DisplayDocTitle";

	/**
	 * The value of a boolean preference such as HIDE_TOOLBAR; false when it is not set.
	 */
	public abstract boolean getPreference(String key) throws PDFException;

	public abstract void setPreference(String key, boolean value) throws PDFException;
}
