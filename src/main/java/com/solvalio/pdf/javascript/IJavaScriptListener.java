/*
 * Callback with one method, given the new on or off state.
 */
package com.solvalio.pdf.javascript;

/**
 * Notified when JavaScript is turned on or off for a document.
 */
public interface IJavaScriptListener {
	void javaScriptEnabled(boolean enabled);
}
