/*
 * Turns each mesh patch array into device-space triangles with a colour at every corner. The 16
 * control points of a patch are mapped to device space. The patch is then sampled on a (steps+1)
 * by (steps+1) grid of (u, v) values, and every grid cell is split into two triangles. Each array
 * holds 32 coordinates followed by four corner colours of colorCount values each. point and
 * triangle both read the colorCount field set for the patch being processed. Triangles from all
 * patches pile up in one list, in the order the patches are listed.
 */
package com.solvalio.pattern;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits tensor-product patches (see MeshShading) into small device-space triangles with the
 * colour of each corner: each patch is evaluated on a grid fine enough that a cell spans a few
 * pixels at most.
 */
public class PatchSampler {
	/**
	 * Limits a patch to 64 by 64 cells, so at most 8192 triangles per patch.
	 */
	private static final int MAX_STEPS = 64;

	private List<float[]> triangles = new ArrayList<float[]>();
	private int colorCount;

	public PatchSampler(List<float[]> meshData, AffineTransform pageTransform) {
		for (int n = 0; n < meshData.size(); n++) {
			// The clone keeps the in-place transform below from overwriting the caller's entry in
			// meshData.
			float[] patch = meshData.get(n).clone();
			// Whatever follows the 32 coordinates is four corners' worth of colour; for example, a
			// length of 44 gives (44 - 32) / 4 = 3 values per corner.
			colorCount = (patch.length - 32) / 4;
			// Only the 16 points (32 floats) are mapped; the colour values after them stay
			// unchanged.
			pageTransform.transform(patch, 0, patch, 0, 16);
			int steps = steps(patch);
			float[][] grid = new float[(steps + 1) * (steps + 1)][];
			for (int a = 0; a <= steps; a++) {
				for (int b = 0; b <= steps; b++) {
					// Row a holds u = a / steps and column b holds v = b / steps, stored at index
					// a * (steps + 1) + b.
					grid[a * (steps + 1) + b] = point(patch, (float) a / steps, (float) b / steps);
				}
			}
			for (int a = 0; a < steps; a++) {
				for (int b = 0; b < steps; b++) {
					float[] p00 = grid[a * (steps + 1) + b];
					float[] p01 = grid[a * (steps + 1) + b + 1];
					float[] p10 = grid[(a + 1) * (steps + 1) + b];
					float[] p11 = grid[(a + 1) * (steps + 1) + b + 1];
					// The cell is cut along its p00 to p11 diagonal, giving the triangles (p00,
					// p01, p11) and (p00, p11, p10).
					triangles.add(triangle(p00, p01, p11));
					triangles.add(triangle(p00, p11, p10));
				}
			}
		}
	}

	/**
	 * Device-space triangles in painting order, each {x0, y0, x1, y1, x2, y2, colour of corner 0,
	 * of corner 1, of corner 2}.
	 */
	public List<float[]> getTriangles() {
		return triangles;
	}

	/**
	 * Colour values per corner: 1 with a Function, otherwise the colour space's component count.
	 */
	public int getColorCount() {
		return colorCount;
	}

	private static int steps(float[] p) {
		double length = 0;
		// Takes the longest edge of the 4 by 4 control net. Row neighbours are i and i + 1,
		// skipping i % 4 == 3, which would wrap to the next row. Column neighbours are i and i +
		// 4, which exist only for i < 12.
		for (int i = 0; i < 16; i++) {
			if (i % 4 != 3) {
				length = Math.max(length, Math.hypot(p[2 * (i + 1)] - p[2 * i], p[2 * (i + 1) + 1] - p[2 * i + 1]));
			}
			if (i < 12) {
				length = Math.max(length, Math.hypot(p[2 * (i + 4)] - p[2 * i], p[2 * (i + 4) + 1] - p[2 * i + 1]));
			}
		}
		// Three steps per four device pixels of the longest edge, from 1 up to MAX_STEPS. For
		// example, a 40-pixel edge gives ceil(30) = 30 steps, a zero-length edge gives 1, and
		// edges above about 85 pixels give 64.
		return (int) Math.max(1, Math.min(MAX_STEPS, Math.ceil(length * 3 / 4)));
	}

	/**
	 * {x, y, colour...} of S(u, v) = sum of p[i][j] B_i(u) B_j(v), with the corner colours blended
	 * bilinearly.
	 */
	private float[] point(float[] p, float u, float v) {
		float[] bu = bernstein(u);
		float[] bv = bernstein(v);
		float[] r = new float[2 + colorCount];
		// Control point (i, j) sits at floats 2 * (4 * i + j) and 2 * (4 * i + j) + 1, and is
		// weighted by B_i(u) times B_j(v).
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				float w = bu[i] * bv[j];
				r[0] += w * p[2 * (4 * i + j)];
				r[1] += w * p[2 * (4 * i + j) + 1];
			}
		}
		for (int c = 0; c < colorCount; c++) {
			// The corner colours are stored in the order (u, v) = (0,0), (0,1), (1,1), (1,0). At u
			// = v = 0.5, each corner weighs 0.25.
			r[2 + c] = (1 - u) * (1 - v) * p[32 + c] + (1 - u) * v * p[32 + colorCount + c] + u * v * p[32 + 2 * colorCount + c]
					+ u * (1 - v) * p[32 + 3 * colorCount + c];
		}
		return r;
	}

	private static float[] bernstein(float t) {
		float s = 1 - t;
		// Cubic Bernstein weights, which always add up to 1. For example, t = 0 gives {1, 0, 0,
		// 0}, so S(0, 0) is exactly the first control point.
		return new float[] { s * s * s, 3 * t * s * s, 3 * t * t * s, t * t * t };
	}

	private float[] triangle(float[] a, float[] b, float[] c) {
		// Six coordinates, then one colour block per corner, in the same corner order as the
		// coordinates.
		float[] t = new float[6 + 3 * colorCount];
		t[0] = a[0];
		t[1] = a[1];
		t[2] = b[0];
		t[3] = b[1];
		t[4] = c[0];
		t[5] = c[1];
		System.arraycopy(a, 2, t, 6, colorCount);
		System.arraycopy(b, 2, t, 6 + colorCount, colorCount);
		System.arraycopy(c, 2, t, 6 + 2 * colorCount, colorCount);
		return t;
	}
}
