/*
 * Evaluates an exponential function. It clamps the single input to the first Domain pair, raises
 * it to the exponent, blends C0 towards C1 for each output, then clamps to Range.
 */
package com.solvalio.n.function;

/**
 * Type 2: y[j] = C0[j] + x^N * (C1[j] - C0[j]), with C0 = [0] and C1 = [1] when absent.
 */
class ExponentialEvaluator implements FunctionEvaluator {
	private static final double[] DEFAULT_C0 = { 0 };
	private static final double[] DEFAULT_C1 = { 1 };

	private ExponentialFunction owner;
	private double[] c0;
	private double[] c1;

	ExponentialEvaluator(ExponentialFunction owner) {
		this.owner = owner;
		c0 = owner.c0Values == null ? DEFAULT_C0 : owner.c0Values;
		c1 = owner.c1Values == null ? DEFAULT_C1 : owner.c1Values;
	}

	@Override
	public float[] evaluate(float[] x, float[] output) {
		double in = x[0];
		// With an empty domain, the input is used unclamped.
		if (owner.domain.length > 0) {
			in = Math.min(Math.max(in, owner.domain[0][0]), owner.domain[0][1]);
		}
		double p = Math.pow(in, owner.exponent);
		// The output count is the shorter of C0 and C1. With neither given it is 1, so x = 0.5 and
		// N = 2 give 0.25.
		int n = Math.min(c0.length, c1.length);
		if (output == null || output.length != n) {
			output = new float[n];
		}
		for (int j = 0; j < n; j++) {
			output[j] = (float) (c0[j] + p * (c1[j] - c0[j]));
		}
		if (owner.range != null) {
			owner.clampToRanges(output, owner.range);
		}
		return output;
	}
}
