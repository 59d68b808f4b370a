/*
 * Holds a path with its painting operator, writes them back as path construction plus operator,
 * and draws them through a RenderContext. The operator string alone decides whether paint closes,
 * fills (and with which winding rule) and strokes the path. Every adjustment works on a clone, so
 * painting never changes the stored path.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.objects.ContentWriter;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * A path and the operator that paints it: f, F, f*, S, s, B, B*, b, b* or n.
 */
public class PaintPath extends ContentOperator implements ContentElement {
	private GeneralPath path;
	private String operator;

	public PaintPath(Shape path, String operator, List<?> operands) {
		// A GeneralPath argument is kept by reference, so later changes to it show here; any other
		// Shape is copied into a new GeneralPath.
		this.path = path instanceof GeneralPath ? (GeneralPath) path : new GeneralPath(path);
		this.operator = operator;
	}

	public GeneralPath getPath() {
		return path;
	}

	public void setPath(Shape path) {
		this.path = new GeneralPath(path);
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	/**
	 * True for f, F, f*, B, B*, b and b*: the stroked operators other than S and s also fill,
	 * while n is neither filled nor stroked.
	 */
	public boolean isFilled() {
		return "f".equals(operator) || "F".equals(operator) || "f*".equals(operator) || isStroked() && !operator.toLowerCase().equals("s");
	}

	public boolean isStroked() {
		return "S".equals(operator) || "s".equals(operator) || operator.startsWith("B") || operator.startsWith("b");
	}

	@Override
	public void writeTo(ContentWriter out) {
		out.writePath(path);
		out.writeOperator(operator);
	}

	@Override
	public void paint(RenderContext ctx) {
		GeneralPath p = path;
		// s and the b forms close the path before painting; the clone keeps the stored path open
		// for writing back.
		if ("s".equals(operator) || operator.startsWith("b")) {
			p = (GeneralPath) path.clone();
			p.closePath();
		}
		if (isFilled()) {
			if (operator.endsWith("*")) {
				p = (GeneralPath) p.clone();
				p.setWindingRule(Path2D.WIND_EVEN_ODD);
			} else if (p.getWindingRule() != Path2D.WIND_NON_ZERO) {
				p = (GeneralPath) p.clone();
				p.setWindingRule(Path2D.WIND_NON_ZERO);
			}
			ctx.fillShape(widen(ctx, p));
		}
		if (isStroked()) {
			BasicStroke stroke = ctx.getState().getStroke(1);
			// a line thinner than a device pixel is drawn one pixel wide
			double px = Math.sqrt(Math.abs(ctx.graphics.getTransform().getDeterminant()));
			// px is the device-pixel size of one user unit; at scale 2 px is 2, so a 0.3 width
			// (0.6 pixels) becomes 0.5 user units, one pixel.
			if (px > 0 && stroke.getLineWidth() * px < 1)
				stroke = new BasicStroke((float) (1 / px), stroke.getEndCap(), stroke.getLineJoin(), stroke.getMiterLimit(),
						stroke.getDashArray(), stroke.getDashPhase());
			ctx.graphics.setStroke(stroke);
			ctx.strokeShape(p);
		}
	}

	/**
	 * A fill thinner than a device pixel one way and not the other (a rule drawn as a thin
	 * rectangle) covers one whole pixel across, as a thin line does.
	 */
	private static Shape widen(RenderContext ctx, GeneralPath p) {
		AffineTransform t = ctx.graphics.getTransform();
		Rectangle2D d = t.createTransformedShape(p).getBounds2D();
		// Unchanged when either side is empty or both sides fall on the same side of one pixel;
		// device bounds x 10.3 width 0.4 height 50 give a rectangle from x 10, width 1, height 50,
		// mapped back to user space.
		if (d.getWidth() <= 0 || d.getHeight() <= 0 || (d.getWidth() < 1) == (d.getHeight() < 1))
			return p;
		double x = d.getWidth() < 1 ? Math.floor(d.getCenterX()) : d.getX();
		double y = d.getHeight() < 1 ? Math.floor(d.getCenterY()) : d.getY();
		try {
			return t.createInverse().createTransformedShape(
					new Rectangle2D.Double(x, y, Math.max(1, d.getWidth()), Math.max(1, d.getHeight())));
		} catch (NoninvertibleTransformException e) {
			return p;
		}
	}
}
