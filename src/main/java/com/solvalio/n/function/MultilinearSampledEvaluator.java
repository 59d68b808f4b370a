/*
 * Evaluates a sampled function. Each input is clamped to its domain, encoded into grid coordinates
 * and split into a base index and a fraction. Then, for each output, the 2^m corner samples are
 * weighted, summed, scaled through Decode and clamped to Range. base and frac are per-instance
 * buffers, so one evaluator cannot serve two evaluations at once.
 */
package com.solvalio.n.function;

/**
 * Type 0 with any number of inputs: interpolates between the 2^m sample points around the encoded
 * input (multilinear interpolation), then maps the result through Decode and Range.
 */
class MultilinearSampledEvaluator implements FunctionEvaluator {
	private SampledFunction owner;
	private int[] base;
	private float[] frac;

	MultilinearSampledEvaluator(SampledFunction owner) {
		this.owner = owner;
		base = new int[owner.domain.length];
		frac = new float[owner.domain.length];
	}

	@Override
	public float[] evaluate(float[] x, float[] output) {
		int m = owner.domain.length;
		int n = owner.decode.length;
		for (int k = 0; k < m; k++) {
			float[] d = owner.domain[k];
			float[] en = owner.encode[k];
			float v = Math.min(Math.max(x[k], d[0]), d[1]);
			// Maps the clamped input linearly from its Domain pair onto its Encode pair. A
			// zero-width domain uses en[0].
			float e = d[1] == d[0] ? en[0] : en[0] + (v - d[0]) * (en[1] - en[0]) / (d[1] - d[0]);
			int size = owner.sizes[k];
			e = Math.min(Math.max(e, 0), size - 1);
			// Capping the base at size - 2 keeps base + 1 inside the grid. For size 4 and e = 3
			// this gives i0 = 2 and frac = 1. A size-1 dimension always gets base 0 and frac 0.
			int i0 = Math.min((int) Math.floor(e), Math.max(size - 2, 0));
			base[k] = i0;
			frac[k] = e - i0;
		}
		if (output == null || output.length != n) {
			output = new float[n];
		}
		for (int j = 0; j < n; j++) {
			double sum = 0;
			for (int corner = 0; corner < (1 << m); corner++) {
				double w = 1;
				int index = 0;
				int stride = 1;
				for (int k = 0; k < m; k++) {
					boolean up = (corner & (1 << k)) != 0;
					w *= up ? frac[k] : 1 - frac[k];
					// Input 0 varies fastest in the sample layout, and a size-1 dimension never
					// steps up. For sizes {3, 2}, base {1, 0} and corner 3, the index is 2 + 1 * 3
					// = 5.
					index += (base[k] + (up && owner.sizes[k] > 1 ? 1 : 0)) * stride;
					stride *= owner.sizes[k];
				}
				// Corners with zero weight are skipped, which saves their sample reads.
				if (w != 0) {
					sum += w * sample(index * n + j);
				}
			}
			float[] dec = owner.decode[j];
			// The weighted sum is scaled by maxSample into the Decode pair. With maxSample 255,
			// sum 255 and Decode [0, 1], the output is 1.
			output[j] = (float) (dec[0] + sum * (dec[1] - dec[0]) / owner.maxSample);
		}
		if (owner.range != null) {
			owner.clampToRanges(output, owner.range);
		}
		return output;
	}

	/**
	 * Reads sample number i, packed big-endian with bitsPerSample bits each. Samples past the end
	 * of the data read as 0.
	 */
	private long sample(int i) {
		int bps = owner.bitsPerSample;
		byte[] data = owner.samples;
		if (bps == 8) {
			return i < data.length ? data[i] & 0xff : 0;
		}
		// The bit offset is a long, so a large index times bps cannot overflow.
		long bit = (long) i * bps;
		long value = 0;
		for (int b = 0; b < bps; b++, bit++) {
			int pos = (int) (bit >> 3);
			// Bits are read most significant first. With bps 4, sample 0 is the high nibble of
			// byte 0 and sample 1 the low nibble.
			int v = pos < data.length ? (data[pos] >> (7 - (int) (bit & 7))) & 1 : 0;
			value = (value << 1) | v;
		}
		return value;
	}
}
