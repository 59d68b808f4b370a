/*
 * Holds an affine transform that maps a point (x, y) to (a*x + c*y + tx, b*x + d*y + ty). Scripts
 * can read its six numbers but not change them, and rotate returns a new Matrix2D built through
 * the constructor in the same scope.
 */
package com.solvalio.pdf.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * A 2D transformation matrix [a b c d tx ty] for scripts.
 */
public class Matrix2D extends ScriptableObject {
	private static final long serialVersionUID = 1L;

	/**
	 * The defaults a = d = 1 and b = c = tx = ty = 0 form the identity.
	 */
	private double a = 1, b, c, d = 1, tx, ty;

	public Matrix2D() {
	}

	/** new Matrix2D(a, b, c, d, tx, ty); without arguments the identity. */
	public void jsConstructor(Object a, Object b, Object c, Object d, Object tx, Object ty) {
		// Only a is type-checked; when it is a number the other five are converted too, so a
		// missing one becomes NaN, and a non-number a leaves the identity.
		if (a instanceof Number) {
			this.a = Context.toNumber(a);
			this.b = Context.toNumber(b);
			this.c = Context.toNumber(c);
			this.d = Context.toNumber(d);
			this.tx = Context.toNumber(tx);
			this.ty = Context.toNumber(ty);
		}
	}

	@Override
	public String getClassName() {
		return "Matrix2D"; //$NON-NLS-1$
	}

	public double jsGet_a() {
		return a;
	}

	public double jsGet_b() {
		return b;
	}

	public double jsGet_c() {
		return c;
	}

	public double jsGet_d() {
		return d;
	}

	public double jsGet_tx() {
		return tx;
	}

	public double jsGet_ty() {
		return ty;
	}

	/** Transforms the point [x, y]. */
	public Object jsFunction_transform(Object point) {
		Object[] p = QJSUtil.getArray(point);
		double x = Context.toNumber(p[0]), y = Context.toNumber(p[1]);
		// Example: with a = d = 1, b = c = 0, tx = 10 and ty = 0 the point [3, 4] becomes [13, 4];
		// only the first two entries of the point are read.
		return Context.getCurrentContext().newArray(getParentScope(),
				new Object[] { Double.valueOf(a * x + c * y + tx), Double.valueOf(b * x + d * y + ty) });
	}

	/** This matrix followed by a rotation by the given number of degrees. */
	public Object jsFunction_rotate(double degrees) {
		// Example: rotate(90) on the identity gives a = 0 (to within rounding), b = 1, c = -1 and
		// d = 0, so the point [1, 0] then maps to about [0, 1].
		double r = Math.toRadians(degrees), cos = Math.cos(r), sin = Math.sin(r);
		return Context.getCurrentContext().newObject(getParentScope(), "Matrix2D", new Object[] { //$NON-NLS-1$
				Double.valueOf(a * cos - b * sin), Double.valueOf(a * sin + b * cos), Double.valueOf(c * cos - d * sin),
				Double.valueOf(c * sin + d * cos), Double.valueOf(tx * cos - ty * sin), Double.valueOf(tx * sin + ty * cos) });
	}
}
