/*
 * Evaluates a stitching function. It clamps the input to Domain, finds the subfunction by Bounds,
 * rescales the input from that subinterval onto its Encode pair, evaluates it and clamps to Range.
 * Sub-evaluators are created lazily on first use and kept for later calls.
 */
package com.solvalio.n.function;

import com.solvalio.pdf.PDFException;

/**
 * Type 3: picks the subfunction whose Bounds interval holds x and maps x into its Encode pair.
 */
class StitchingEvaluator implements FunctionEvaluator {
	private StitchingFunction owner;
	private FunctionEvaluator[] evaluators;
	/**
	 * A single buffer is reused for the rescaled input on every call.
	 */
	private float[] in = new float[1];

	StitchingEvaluator(StitchingFunction owner) {
		this.owner = owner;
		evaluators = new FunctionEvaluator[owner.functions.length];
	}

	@Override
	public float[] evaluate(float[] x, float[] output) throws PDFException {
		double d0 = owner.domain[0][0];
		double d1 = owner.domain[0][1];
		double v = Math.min(Math.max(x[0], d0), d1);
		int k = owner.functions.length;
		int i = 0;
		// Steps past every bound that v reaches, so v equal to a bound goes to the right-hand
		// subfunction. With Bounds [0.5] and two functions, v = 0.5 picks function 1.
		while (i < k - 1 && i < owner.bounds.length && v >= owner.bounds[i]) {
			i++;
		}
		double low = i == 0 ? d0 : owner.bounds[i - 1];
		double high = i >= k - 1 || i >= owner.bounds.length ? d1 : owner.bounds[i];
		double e0 = owner.encode[2 * i];
		double e1 = owner.encode[2 * i + 1];
		// With Domain [0, 1], Bounds [0.5] and Encode [0 1 0 1], v = 0.75 gives low 0.5, high 1
		// and input 0.5 to function 1. A zero-width interval passes e0.
		in[0] = (float) (high == low ? e0 : e0 + (v - low) * (e1 - e0) / (high - low));
		if (evaluators[i] == null) {
			evaluators[i] = owner.functions[i].createEvaluator();
		}
		output = evaluators[i].evaluate(in, output);
		if (owner.range != null) {
			owner.clampToRanges(output, owner.range);
		}
		return output;
	}
}
