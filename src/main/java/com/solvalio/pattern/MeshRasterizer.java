/*
 * Scan-converts each triangle from the sampler over its bounding box clipped to r. Pixel centres
 * are tested with barycentric weights, and the blended colours are written into caller-owned
 * arrays indexed relative to r. Pixels that no triangle covers are left as the caller filled them.
 */
package com.solvalio.pattern;

import com.solvalio.n.function.FunctionEvaluator;
import com.solvalio.pdf.PDFException;

import java.awt.Rectangle;
import java.util.List;

/**
 * Fills device pixels from a sampled mesh: every triangle is Gouraud shaded (its corner colours
 * interpolated linearly), later triangles over earlier ones.
 */
public class MeshRasterizer {

	/**
	 * Writes 8-bit colour samples (comps per pixel) and opaque alpha for the pixels of r that the
	 * triangles cover. With an evaluator the single interpolated value is run through it.
	 */
	public static void rasterize(int[] colors, byte[] alphas, int comps, Rectangle r, PatchSampler sampler,
			FunctionEvaluator evaluator) throws PDFException {
		int n = sampler.getColorCount();
		float[] value = new float[n];
		float[] out = null;
		// Each entry holds the x, y of three corners in t[0..5], then n colour values per corner
		// in the same corner order.
		List<float[]> triangles = sampler.getTriangles();
		for (int k = 0; k < triangles.size(); k++) {
			float[] t = triangles.get(k);
			double det = (t[3] - t[5]) * (t[0] - t[4]) + (t[4] - t[2]) * (t[1] - t[5]);
			// A zero-area triangle would divide by zero below, so it is skipped.
			if (det == 0) {
				continue;
			}
			int minX = Math.max(r.x, (int) Math.floor(Math.min(t[0], Math.min(t[2], t[4]))));
			int maxX = Math.min(r.x + r.width - 1, (int) Math.ceil(Math.max(t[0], Math.max(t[2], t[4]))));
			int minY = Math.max(r.y, (int) Math.floor(Math.min(t[1], Math.min(t[3], t[5]))));
			int maxY = Math.min(r.y + r.height - 1, (int) Math.ceil(Math.max(t[1], Math.max(t[3], t[5]))));
			for (int y = minY; y <= maxY; y++) {
				double py = y + 0.5;
				for (int x = minX; x <= maxX; x++) {
					double px = x + 0.5;
					// A point at corner 0 itself gives w0 = 1 and w1 = 0, so w2 = 0.
					double w0 = ((t[3] - t[5]) * (px - t[4]) + (t[4] - t[2]) * (py - t[5])) / det;
					double w1 = ((t[5] - t[1]) * (px - t[4]) + (t[0] - t[4]) * (py - t[5])) / det;
					double w2 = 1 - w0 - w1;
					// The small negative tolerance keeps pixel centres that lie exactly on an edge
					// from being rejected.
					double eps = -1e-6;
					if (w0 < eps || w1 < eps || w2 < eps) {
						continue;
					}
					for (int c = 0; c < n; c++) {
						value[c] = (float) (w0 * t[6 + c] + w1 * t[6 + n + c] + w2 * t[6 + 2 * n + c]);
					}
					float[] comp = value;
					if (evaluator != null) {
						out = evaluator.evaluate(value, out);
						comp = out;
					}
					int p = (y - r.y) * r.width + (x - r.x);
					for (int c = 0; c < comps && c < comp.length; c++) {
						// Clamped to 0..1 and then rounded, so 0.5 gives 128.
						colors[p * comps + c] = Math.round(Math.min(Math.max(comp[c], 0), 1) * 255);
					}
					alphas[p] = (byte) 255;
				}
			}
		}
	}
}
