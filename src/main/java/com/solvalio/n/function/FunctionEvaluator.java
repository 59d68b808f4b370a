package com.solvalio.n.function;

import com.solvalio.pdf.PDFException;

/**
 * Evaluates one PDF function. An evaluator may keep buffers between calls, so one instance must
 * not be used by two threads at a time.
 */
public interface FunctionEvaluator {
	/**
	 * Evaluates the function at x. The result goes into output when it has the right length,
	 * otherwise into a new array; either way the array holding the result is returned.
	 */
	float[] evaluate(float[] x, float[] output) throws PDFException;
}
