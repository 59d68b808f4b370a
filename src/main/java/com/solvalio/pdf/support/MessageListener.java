/*
 * Callback that receives a single text message.
 */
package com.solvalio.pdf.support;

public interface MessageListener {
	public void message(String msg);
}
