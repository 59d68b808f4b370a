package com.solvalio.graphics.edit;

/**
 * Single-method interface, so a lambda can serve as the callback.
 */
public interface IndexCallback {
	/**
	 * Callback that receives an index.
	 */
	void onIndex(int index);
}
