/*
 * Inherits all behaviour from MultilinearSampledEvaluator, which interpolates over any number of
 * inputs.
 */
package com.solvalio.n.function;

/**
 * Type 0 with two inputs: bilinear interpolation between the four surrounding samples.
 */
class BilinearSampledEvaluator extends MultilinearSampledEvaluator {
	BilinearSampledEvaluator(SampledFunction owner) {
		super(owner);
	}
}
