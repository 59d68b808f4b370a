/*
 * Inherits all behaviour from MultilinearSampledEvaluator, which interpolates over any number of
 * inputs.
 */
package com.solvalio.n.function;

/**
 * Type 0 with one input: linear interpolation between neighbouring samples.
 */
class LinearSampledEvaluator extends MultilinearSampledEvaluator {
	LinearSampledEvaluator(SampledFunction owner) {
		super(owner);
	}
}
