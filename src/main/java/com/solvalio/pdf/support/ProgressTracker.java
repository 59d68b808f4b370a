package com.solvalio.pdf.support;

/**
 * Receives the progress of a long operation.
 */
public interface ProgressTracker {
	/**
	 * @param done
	 *            items done so far
	 * @param total
	 *            items in all
	 * @param running
	 *            false once the operation has finished
	 */
	void progress(int done, int total, boolean running);
}
