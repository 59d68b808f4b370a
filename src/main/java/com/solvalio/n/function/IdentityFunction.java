/*
 * Creates evaluators that copy the input into output.
 */
package com.solvalio.n.function;

/**
 * The /Identity (and /Default) function: the output is a copy of the input.
 */
public class IdentityFunction extends PdfFunction {
	@Override
	public FunctionEvaluator createEvaluator() {
		return new FunctionEvaluator() {
			@Override
			public float[] evaluate(float[] x, float[] output) {
				// output is reused only when its length equals x.length. A length-4 buffer for a
				// 3-value input is replaced.
				if (output == null || output.length != x.length) {
					output = new float[x.length];
				}
				System.arraycopy(x, 0, output, 0, x.length);
				return output;
			}
		};
	}
}
