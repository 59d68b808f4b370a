/*
 * Combines one-output functions into one function whose output i is the first value of function i,
 * each evaluated at the same input.
 */
package com.solvalio.n.function;

import com.solvalio.pdf.PDFException;

/**
 * An array of 1-output functions used as one function (shadings): output i comes from function i.
 */
public class FunctionArray extends PdfFunction {
	private PdfFunction[] functions;

	public FunctionArray(PdfFunction[] functions) {
		this.functions = functions;
	}

	@Override
	public FunctionEvaluator createEvaluator() {
		// One evaluator per function is made here and captured by the returned evaluator, so that
		// evaluator carries their buffers.
		final FunctionEvaluator[] evaluators = new FunctionEvaluator[functions.length];
		for (int i = 0; i < evaluators.length; i++) {
			evaluators[i] = functions[i].createEvaluator();
		}
		return new FunctionEvaluator() {
			@Override
			public float[] evaluate(float[] x, float[] output) throws PDFException {
				if (output == null || output.length != evaluators.length) {
					output = new float[evaluators.length];
				}
				for (int i = 0; i < evaluators.length; i++) {
					// Passing null gives each sub-evaluator no buffer to reuse, and only index 0
					// of its result is kept.
					output[i] = evaluators[i].evaluate(x, null)[0];
				}
				return output;
			}
		};
	}
}
