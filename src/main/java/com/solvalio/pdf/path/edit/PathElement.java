/*
 * Wraps one path drawing operation on a page as an editable element that can be moved, resized,
 * reordered, deleted, copied, recolored against a background and partly erased with a rectangle.
 * Geometry edits build a new shape, log it as an undo operation in the caller's vector, and then
 * call notifyChanged. Erasing works in page space: fill and outline are clipped separately and
 * mapped back through the inverse of the graphics state transform. The clipping helpers search
 * each curve recursively for the parameter ranges that lie outside the rectangle and cut those
 * ranges out with de Casteljau subdivision. The path object, the shared content list and the
 * sibling vector must be changed together so that the page content and the element list stay in
 * the same order.
 */
package com.solvalio.pdf.path.edit;

import com.solvalio.compare.PageOps;
import com.solvalio.compare.RenderContext;
import com.solvalio.graphics.undo.UndoOp;
import com.solvalio.graphics.shading.PatternPaint;
import com.solvalio.shading.ShadingBase;
import com.solvalio.graphics.shading.TilingPattern;
import com.solvalio.operations.undo.InsertElementsOp;
import com.solvalio.operations.undo.RemoveElementOp;
import com.solvalio.operations.undo.SetStrokeOp;
import com.solvalio.operations.undo.ChangeShapeOp;
import com.solvalio.operations.undo.SetFillOp;
import com.solvalio.operations.copy.ElementCopyOperation;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.util.Messages;
import com.solvalio.pdf.annotation.types.ElementTypes;
import com.solvalio.pdf.content.ops.state.GraphicsState;
import com.solvalio.pdf.content.ops.ColorUtils;
import com.solvalio.pdf.content.ops.ContentObject;
import com.solvalio.pdf.content.ops.PaintOperator;
import com.solvalio.pdf.content.ops.PathObject;
import com.solvalio.pdf.content.ops.RestoreState;
import com.solvalio.log.Log;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

public class PathElement extends GraphicElement implements EditableShape {

	/**
	 * The content object this element edits; every shape, paint and undo operation below works on
	 * it.
	 */
	private PathObject path;
	/**
	 * Shared by all instances and filled once by the static block, so getSupportedTypes returns
	 * the same vector each time.
	 */
	private static final Vector<ElementTypes.Type> supportedTypes=new Vector<ElementTypes.Type>();

	static {
		supportedTypes.add(ElementTypes.GRAPHIC);
		supportedTypes.add(ElementTypes.PATH);
		supportedTypes.add(ElementTypes.SHAPE);
	}

	public PathElement(PathObject path, GraphicsState gc, ElementContainer parent, List<ContentObject> elements,
			Vector<PageElement> siblings, ElementOption options) {
		super(gc, parent, elements, siblings, options);
		this.path=path;
		// Runs only after path is assigned, so initialization sees this element's content object.
		initialize();
	}

	@Override
	public void move(double distCur, double distInit, Vector<UndoOp> undo) {
		if (!isEditable()) {
			return;
		}
		// beginEdit is called before the shape changes, so the parent can do its own setup and log
		// undo steps first.
		parent.beginEdit(siblings, undo);
		applyMove(distCur, distInit, undo);
	}

	private void applyMove(double distCur, double distInit, Vector<UndoOp> undo) {
		// A null transform means there is nothing to move, and then no undo step is recorded.
		AffineTransform af = getMoveTransform(distCur, distInit);
		if (af != null) {
			transformPath(af, undo);
		}
	}

	@Override
	public ContentObject getElement() {
		return path;
	}

	@Override
	public boolean hasFill() {
		return path.isFilled();
	}

	@Override
	public boolean hasStroke() {
		return path.isStroked();
	}

	@Override
	public void setFill(boolean fillVal, Vector<UndoOp> undo) {
		if (!isEditable()) {
			return;
		}

		// The flag is changed first and logged after; the change notice also goes to the same undo
		// vector.
		path.setFilled(fillVal);
		undo.add(new SetFillOp((PathObject) getElement(), fillVal));
		notifyChanged(false, undo);
	}

	@Override
	public void setStroke(boolean strokeVal, Vector<UndoOp> undo) {
		if (!isEditable()) {
			return;
		}

		path.setStroked(strokeVal);
		undo.add(new SetStrokeOp((PathObject) getElement(), strokeVal));
		notifyChanged(false, undo);
	}

	/**
	 * Removes this path from the page
	 *
	 * @param undoList
	 */
	@Override
	public void delete(Vector<UndoOp> undoList) {
		// A non-editable path leaves the page content alone and only drops out of the element
		// list.
		if (!isEditable()) {
			siblings.remove(this);
			return;
		}

		siblings.remove(this);
		// The removal is logged against the content list before the path is taken out of that
		// list.
		undoList.add(new RemoveElementOp(path, elements));

		elements.remove(path);
		notifyChanged(true, undoList);
	}

	@Override
	public Object getContent() {
		return null;
	}

	/**
	 * Transforms a copy, so the old shape can be stored in ChangeShapeOp with the new one before
	 * setShape replaces it; bounds are refreshed after the graphics state transform is applied.
	 */
	private void transformPath(AffineTransform af, Vector<UndoOp> undo) {
		GeneralPath gp = new GeneralPath(path.getShape());
		gp.transform(af);

		undo.add(new ChangeShapeOp(path, path.getShape(), gp));
		path.setShape(gp);

		applyTransform(af, undo);

		updateBounds();

		notifyChanged(true, undo);
	}

	public void resize(int handle, double distCur, double distInit, Vector<UndoOp> undo, double constraint) {
		if (!isEditable()) {
			return;
		}

		parent.beginEdit(siblings, undo);
		// getResizeTransform turns the handle index, the drag distances and the constraint into
		// one affine transform, which then goes through the same path as a move.
		transformPath(getResizeTransform(handle, distCur, distInit, constraint), undo);
	}


	/**
	 * A range [tStart, tEnd] of a curve's parameter t, 0 <= t <= 1.
	 */
	private static class ParamRange {
		/**
		 * Rejects ranges outside [0,1] or reversed ones; for example ParamRange(0.6, 0.4) throws.
		 */
		ParamRange(double s, double e){
			if (s > e || s < 0 || e > 1){
				throw new IllegalArgumentException("invalid start or end values");
			}
			tStart = s;
			tEnd = e;
		}

		double tStart;
		double tEnd;
	}

	/**
	 * Removes the parts of this path that lie inside the given rectangle.
	 *
	 * @param r - rectangle to erase
	 */
	public void erase(Rectangle2D r) {
		if (!isEditable()) {
			return;
		}

		// The rectangle is given in page space; both it and the element bounds are mapped into
		// path space only for this quick overlap test.
		AffineTransform inverse = inverseTransform();

		Shape rToPathSpace = inverse.createTransformedShape(r);
		Shape bToPathSpace = inverse.createTransformedShape(this.bounds);

		if (!rToPathSpace.getBounds2D().intersects(bToPathSpace.getBounds2D())){
			return;
		}

		// The clipping itself runs in page space, so the path is moved there first and the results
		// are mapped back with the inverse transform.
		Shape pathInPageSpace = copyTransform().createTransformedShape(path.getShape());
		GeneralPath pathInPathSpace = null;
		GeneralPath shapeOutsideRect = null;

		// A fill keeps the area that is left after Area subtraction, while an outline keeps only
		// its segments outside the rectangle; these are two different results.
		if (path.isFilled()){
			shapeOutsideRect = subtractRect(pathInPageSpace, r);
		}

		if (path.isStroked()){
			pathInPathSpace = outsideRectPath(pathInPageSpace, r);
		}

		// A path that is both stroked and filled is split in two. A fill-only copy holds the
		// area left after subtracting r, and this path, set to STROKE, holds the clipped outline.
		if (path.isStroked() && path.isFilled()){
			// split into two content objects, each painted one way only
			PathObject path2 = path.copy();
			path2.setStroked(false);
			path2.setFilled(true);
			// In PathIterator, winding rule 0 is WIND_EVEN_ODD, so the fill copy keeps the path's
			// original fill rule.
			path2.setPaintOperator(path.getWindingRule() == 0 ? PaintOperator.EVEN_ODD : PaintOperator.NON_ZERO);
			shapeOutsideRect.transform(inverse);
			path2.setShape(shapeOutsideRect);

			// The fill copy goes just before the path in both the content list and the sibling
			// vector, so it is painted under the clipped outline and the two lists stay in step.
			int index = elements.indexOf(path);
			elements.add(index, path2);

			PathElement fill = new PathElement(path2, graphicsState, parent, elements, siblings, null);
			fill.options.addAll(options);
			int pathIdx = siblings.indexOf(this);

			siblings.insertElementAt(fill, pathIdx);

			pathInPathSpace.transform(inverse);
			path.setShape(pathInPathSpace);
			path.setPaintOperator(PaintOperator.STROKE);
		} else {
			// Only one paint mode is set here, so only one of the two results was computed.
			GeneralPath shape = 	shapeOutsideRect != null
									? shapeOutsideRect
									: pathInPathSpace;
			shape.transform(inverse);
			path.setShape(shape);
		}
	}

	private GeneralPath subtractRect(Shape shapeInPageSpace, Rectangle2D r) {
		// Area subtraction keeps the fill rule of the page-space shape and leaves a hole or notch
		// where the rectangle was.
		Area a = new Area(shapeInPageSpace);
		Area aRect = new Area(r);
		a.subtract(aRect);

		return new GeneralPath(a);
	}


	/**
	 * Walks the path segment by segment. curPt holds the pen position and savedPt holds the start
	 * of the subpath. Each clipped piece is appended with connect false, so the erased parts stay
	 * as gaps instead of being bridged by lines.
	 */
	private GeneralPath outsideRectPath(Shape shapeInPageSpace, Rectangle2D r){
		GeneralPath outShape = new GeneralPath();
		double coords[] = new double[6];
		PathIterator pi = shapeInPageSpace.getPathIterator(null);
		Point2D curPt = new Point2D.Double();
		Point2D savedPt = new Point2D.Double();

		while (!pi.isDone()){
			int type = pi.currentSegment(coords);

			switch (type){
				case PathIterator.SEG_LINETO:
					GeneralPath l = clipLine(r, new Line2D.Double(curPt.getX(), curPt.getY(), coords[0], coords[1]));
					// The pen position moves to the unclipped end point, because the next segment
					// starts there whatever was erased.
					curPt.setLocation(coords[0], coords[1]);
					outShape.append(l, false);
					break;
				case PathIterator.SEG_MOVETO:
					curPt.setLocation(coords[0], coords[1]);
					savedPt.setLocation(curPt);
					break;
				case PathIterator.SEG_QUADTO:
					QuadCurve2D q = new QuadCurve2D.Double(curPt.getX(), curPt.getY(), coords[0], coords[1], coords[2], coords[3]);
					GeneralPath clippedQuad = clipQuad(r, q);
					curPt.setLocation(coords[2], coords[3]);
					outShape.append(clippedQuad, false);
					break;
				case PathIterator.SEG_CUBICTO:
					CubicCurve2D c = new CubicCurve2D.Double(curPt.getX(), curPt.getY(), coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
					GeneralPath clippedCubic = clipCubic(r, c);
					curPt.setLocation(coords[4], coords[5]);
					outShape.append(clippedCubic, false);
					break;
				case PathIterator.SEG_CLOSE:
					// A close is turned into an explicit line back to the subpath start, so that
					// it can be clipped like any other edge.
					Line2D close = new Line2D.Double(curPt, savedPt);
					GeneralPath clippedClose = clipLine(r, close);
					curPt.setLocation(savedPt);
					outShape.append(clippedClose, false);
					break;
				default:
					break;
			}

			pi.next();
		}

		return outShape;
	}

	private GeneralPath clipQuad(Rectangle2D clip, QuadCurve2D quad){
		// Each range outside the rectangle becomes its own sub-curve; an empty list means the
		// whole curve was erased.
		List<ParamRange> paramRanges = flattenQuad(clip, quad, 0d, 1d);
		GeneralPath outCurve = new GeneralPath();
		for(ParamRange par : paramRanges){
			outCurve.append(subCurve(quad, par.tStart, par.tEnd), false);
		}
		return outCurve;
	}


	/**
	 * Cuts out [s, e]. It first keeps [0, e], and that piece is parameterized again from 0 to 1,
	 * so s must be scaled to s/e. For example, s=0.2 and e=0.5: keep [0,0.5], then s becomes 0.4,
	 * and the part from 0.4 on in that piece is the wanted range.
	 */
	private QuadCurve2D subCurve(QuadCurve2D quad, double s, double e){
		double x0 = quad.getX1(), x1 = quad.getX2();
		double y0 = quad.getY1(), y1 = quad.getY2();
		double xc = quad.getCtrlX(), yc = quad.getCtrlY();

		double coords[] = {x0, y0, xc, yc, x1, y1};

		if (e < 1){
			coords = subdivideStart(coords, e);
			s /= e;
		}

		if (s > 0){
			coords = subdivideEnd(coords, s);
		}

		return new QuadCurve2D.Double(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
	}

	/**
	 * Keeps the piece after t: the point on the curve at t, the second mid control point, and the
	 * original end point.
	 */
	private double[] subdivideEnd(double[] coords, double s) {
		double hc[] = subdivideQuad(coords, s);
		return new double[]{hc[4], hc[5], hc[2], hc[3], coords[4], coords[5]};
	}


	/**
	 * Keeps the piece up to t: the original start point, the first mid control point, and the
	 * point on the curve at t.
	 */
	private double [] subdivideStart(double coords[], double e){
		double hc[] = subdivideQuad(coords, e);
		return new double []{coords[0], coords[1], hc[0], hc[1], hc[4], hc[5]};
	}

	/**
	 * Points on the edge count as inside, since the comparisons are strict.
	 */
	private boolean isOutside(Point2D p, Rectangle2D r){
		return (p.getX() < r.getMinX() || p.getY() < r.getMinY() || p.getX() > r.getMaxX() || p.getY() > r.getMaxY());
	}

	/**
	 * Fills the array with up to four edge hits in the order left, top, right, bottom and leaves
	 * null after the last one. A vertical line skips the side edges and a horizontal line skips
	 * the top and bottom edges, which avoids slope formulas with no solution.
	 */
	private void intersectEdges(Rectangle2D r, Line2D l, Point2D intersectsClipPath[]){
		int idx=0;
		for(int i=0; i<4; ++i){
			intersectsClipPath[i] = null;
		}

		double leftX = r.getMinX();
		double rightX = r.getMaxX();
		double topY = r.getMinY();
		double bottomY = r.getMaxY();

		if (l.getX1() != l.getX2() && l.intersectsLine(leftX, topY, leftX, bottomY)){
			//left edge
			intersectsClipPath[idx++] = pointAtX(l, leftX);
		}

		if (l.getY1() != l.getY2() && l.intersectsLine(leftX, topY, rightX, topY)){
			//top edge
			intersectsClipPath[idx++] = pointAtY(l, topY);
		}

		if (l.getX1() != l.getX2() && l.intersectsLine(rightX, topY, rightX, bottomY)){
			//right edge
			intersectsClipPath[idx++] = pointAtX(l, rightX);
		}

		if (l.getY1() != l.getY2() && l.intersectsLine(leftX, bottomY, rightX, bottomY)){
			//bottom
			intersectsClipPath[idx++] = pointAtY(l, bottomY);
		}

	}

	/**
	 * Stops at the first null, because intersectEdges packs its hits at the front; it returns null
	 * if there are none.
	 */
	private Point2D nearestPoint(Point2D from, Point2D toList[]){
		double minDistSq = 0;
		Point2D minPt = null;

		for(int i=0; i<4; ++i){
			Point2D p = toList[i];
			if (p == null){
				break;
			}

			if (minPt == null){
				minPt = p;
				minDistSq = from.distanceSq(minPt);
			} else {
				double testDist = from.distanceSq(p);
				if (testDist < minDistSq){
					minDistSq = testDist;
					minPt = p;
				}
			}
		}

		return minPt;
	}

	/**
	 *
	 * @param r
	 * @return the parts of the input line that are outside of the rectangle
	 */
	private GeneralPath clipLine(Rectangle2D r, Line2D l){
		GeneralPath g = new GeneralPath();

		Point2D beg = l.getP1();
		Point2D end = l.getP2();

		boolean begOutside = isOutside(beg, r);
		boolean endOutside = isOutside(end, r);

		// If both end points are inside the rectangle, the whole straight segment is inside too,
		// so nothing is kept.
		if (!begOutside && !endOutside){
			return g;
		}

		Point2D intersectsClipPath[] = new Point2D[4];

		intersectEdges(r, l, intersectsClipPath);

		int i=0;
		// Counts the packed edge hits in front of the first null.
		for(; i < intersectsClipPath.length && intersectsClipPath[i] != null; ++i){}

		// One end point is outside and no edge is crossed, so the line is kept whole.
		if (i == 0){
			g.append(l, false);
			return g;
		}

		// Each outside end is joined to the edge hit nearest to it. For example, with the
		// rectangle from 0 to 10 and the line from (-5,5) to (15,5), the hits are (0,5) and
		// (10,5), and the result is the pieces from -5 to 0 and from 10 to 15.
		if (begOutside){
			Point2D nearestPt = nearestPoint(beg, intersectsClipPath);
			if (nearestPt == null){
				Log.warn("no closest pt found, but that doesn't make any sense, i.e. this statement should be impossible and probably is but there's a bug if you're reading this in the log/console");
			} else {
				Line2D lineToClip = new Line2D.Double(beg, nearestPt);
				g.append(lineToClip, false);
			}
		}

		if (endOutside){
			Point2D nearestPt = nearestPoint(end, intersectsClipPath);
			if (nearestPt == null){
				Log.warn("no closest pt found, but that doesn't make any sense, i.e. this statement should be impossible and probably is but there's a bug if you're reading this in the log/console");
			} else {
				Line2D lineToClip = new Line2D.Double(nearestPt, end);
				g.append(lineToClip, false);
			}
		}

		return g;
	}

	/**
	 * Uses the slope-intercept form y = a*x + b of the line, and returns null for a vertical line,
	 * where y cannot be found from x.
	 */
	private Point2D pointAtX(Line2D l, double atx){
		double dx = l.getX2() - l.getX1();
		if (dx == 0){
			return null;
		}

		double dy = l.getY2() - l.getY1();
		double aPrime = dy/dx;
		double bPrime = l.getY1() - aPrime * l.getX1();
		double y = aPrime * atx + bPrime;

		return new Point2D.Double(atx, y);
	}

	private Point2D pointAtY(Line2D l, double aty){
		double dx = l.getX2() - l.getX1();
		// A vertical line crosses y = aty at its own x.
		if (dx == 0){
			return new Point2D.Double(l.getX1(), aty);
		}

		double dy = l.getY2() - l.getY1();
		double aPrime = dy/dx;
		// A horizontal line has no single crossing with another y; the caller already skips such
		// lines for these edges.
		if (aPrime == 0){
			return new Point2D.Double(l.getX1(), aty);
		}
		double bPrime = l.getY1() - aPrime * l.getX1();
		double x = (aty - bPrime)/aPrime;

		return new Point2D.Double(x, aty);
	}

	/**
	 * The cubic counterpart of clipQuad: one sub-curve is made for each parameter range outside
	 * the rectangle.
	 */
	private GeneralPath clipCubic(Rectangle2D clip, CubicCurve2D cubic){
		List<ParamRange> paramRanges = flattenCubic(clip, cubic, 0d, 1d);
		GeneralPath outCurve = new GeneralPath();
		for(ParamRange par : paramRanges){
			CubicCurve2D sub = subCubic(cubic, par.tStart, par.tEnd);
			outCurve.append(sub, false);
		}
		return outCurve;
	}

	/**
	 * Uses the same two-step cut as subCurve: keep [0, e], scale s to s/e, then keep the part from
	 * s on.
	 */
	private CubicCurve2D subCubic(CubicCurve2D cubic, double s, double e){
		double x0 = cubic.getX1(), x1 = cubic.getX2();
		double y0 = cubic.getY1(), y1 = cubic.getY2();
		double xc0 = cubic.getCtrlX1(), xc1 = cubic.getCtrlX2();
		double yc0 = cubic.getCtrlY1(), yc1 = cubic.getCtrlY2();

		double coords[] = {x0, y0, xc0, yc0, xc1, yc1, x1, y1};

		if (e < 1){
			coords = leftCubic(coords, e);
			s /= e;
		}

		if (s > 0){
			coords = rightCubic(coords, s);
		}

		return new CubicCurve2D.Double(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5], coords[6], coords[7]);
	}


	/**
	 * One de Casteljau step at t. It returns the two mid control points followed by the point on
	 * the curve at t.
	 */
	private double[] subdivideQuad(double coords[], double t){
		double x0 = coords[0], y0 = coords[1];
		double cx = coords[2], cy = coords[3];
		double x1 = coords[4], y1 = coords[5];

		double mc1x = lerp(x0, cx, t);
		double mc1y = lerp(y0, cy, t);
		double mc2x = lerp(cx, x1, t);
		double mc2y = lerp(cy, y1, t);
		double lerpX = lerp(mc1x, mc2x, t);
		double lerpY = lerp(mc1y, mc2y, t);

		return new double [] {
			mc1x, mc1y, mc2x, mc2y, lerpX, lerpY,
		};
	}

	/**
	 * De Casteljau for a cubic. It returns three first-level points, two second-level points, and
	 * at index 10 and 11 the point on the curve at t.
	 */
	private double[] subdivideCubic(double coords[], double t){
		double x0 = coords[0], y0 = coords[1];
		double c0x = coords[2], c0y = coords[3];
		double c1x = coords[4], c1y = coords[5];
		double x1 = coords[6], y1 = coords[7];

		double mc1x = lerp(x0, c0x, t);
		double mc1y = lerp(y0, c0y, t);
		double mc2x = lerp(c0x, c1x, t);
		double mc2y = lerp(c0y, c1y, t);
		double mc3x = lerp(c1x, x1, t);
		double mc3y = lerp(c1y, y1, t);

		double mc4x = lerp(mc1x, mc2x, t);
		double mc4y = lerp(mc1y, mc2y, t);

		double mc5x = lerp(mc2x, mc3x, t);
		double mc5y = lerp(mc2y, mc3y, t);

		double mc6x = lerp(mc4x, mc5x, t);
		double mc6y = lerp(mc4y, mc5y, t);

		return new double [] {
			mc1x, mc1y, mc2x, mc2y, mc3x, mc3y, mc4x, mc4y, mc5x, mc5y, mc6x, mc6y,
		};

	}

	/**
	 * Linear interpolation: a ratio of 0 gives d1Val and 1 gives d2Val; for example lerp(2, 6,
	 * 0.25) = 3.
	 */
	private static double lerp(double d1Val, double d2Val, double ratio){
		return (d2Val*ratio)+(d1Val*(1-ratio));
	}

	/**
	 * Returns the part of the cubic from its start to parameter t.
	 */
	private double[] leftCubic(double coords[], double t){
		double hc[] = subdivideCubic(coords, t);
		// Left piece control points: the start point, the first first-level point and the first
		// second-level point, ending at the curve point.
		return new double[] {coords[0], coords[1], hc[0], hc[1], hc[6], hc[7], hc[10], hc[11]};
	}

	private double[] rightCubic(double coords[], double t){
		double hc[] = subdivideCubic(coords, t);
		// Right piece: it starts at the curve point, then uses the second second-level point, the
		// last first-level point and the original end point.
		return new double[] {hc[10], hc[11], hc[8], hc[9], hc[4], hc[5], coords[6], coords[7]};
	}

	/**
	 * Returns, in increasing order, the ranges of [tStart, tEnd] whose curve lies outside the
	 * rectangle. A piece fully inside is dropped. A piece that does not touch the rectangle, or
	 * that is under 0.01 in both width and height, is kept whole, which ends the recursion and
	 * sets how finely a boundary is resolved.
	 */
	private List<ParamRange> flattenQuad(Rectangle2D clip, QuadCurve2D curve, double tStart, double tEnd){
		assert (tStart < tEnd && tStart >= 0 && tEnd <= 1);

		Rectangle2D b = curve.getBounds2D();

		if (clip.contains(b)){
			return new ArrayList<ParamRange>();
		} else if (!curve.intersects(clip) || (b.getWidth() < .01 && b.getHeight() < .01)){
			ParamRange r = new ParamRange(tStart, tEnd);
			ArrayList<ParamRange> rangeList = new ArrayList<ParamRange>();
			rangeList.add(r);

			return rangeList;
		}

		//one recursion interval
		QuadCurve2D.Double a = new QuadCurve2D.Double();
		QuadCurve2D.Double c = new QuadCurve2D.Double();
		// subdivide splits at the curve's own midpoint, which matches the parameter midpoint tMid.
		curve.subdivide(a, c);
		double tMid = (tStart + tEnd) / 2;

		List<ParamRange> leftHalf = flattenQuad(clip, a, tStart, tMid);
		List<ParamRange> rightHalf = flattenQuad(clip, c, tMid, tEnd);

		//merge adjoining ranges of the two halves
		int i=0;
		if (!rightHalf.isEmpty() && !leftHalf.isEmpty()){
			ParamRange pR = rightHalf.get(0);
			ParamRange pL = leftHalf.get(leftHalf.size() - 1);
			// If the last left range ends where the first right range starts, within 1e-3, the two
			// are joined, so a part that is not cut yields one sub-curve instead of many small
			// ones.
			if (Math.abs(pL.tEnd - pR.tStart) < 1e-3){
				pL.tEnd = pR.tEnd;
				++i;
			}
		}

		for(; i<rightHalf.size(); ++i){
			leftHalf.add(rightHalf.get(i));
		}

		return leftHalf;
	}


	/**
	 * Uses the same recursive search as flattenQuad, applied to a cubic.
	 */
	private List<ParamRange> flattenCubic(Rectangle2D clip, CubicCurve2D curve, double tStart, double tEnd){
		assert (tStart < tEnd && tStart >= 0 && tEnd <= 1);

		Rectangle2D curBounds = curve.getBounds2D();
		if (clip.contains(curBounds)){
			//curve is entirely inside the clip path
			return new ArrayList<ParamRange>();
		} else if (!curve.intersects(clip) || (curBounds.getWidth() < .01 && curBounds.getHeight() < .01)){
			ParamRange pRang = new ParamRange(tStart, tEnd);
			//curve doesn't intersect the boundary or is too small to split
			List<ParamRange> rl = new ArrayList<ParamRange>();
			rl.add(pRang);
			return rl;
		}

		//one recursion interval
		CubicCurve2D.Double a = new CubicCurve2D.Double();
		CubicCurve2D.Double c = new CubicCurve2D.Double();
		curve.subdivide(a, c);
		double tMid = (tStart + tEnd) / 2;

		List<ParamRange> leftHalf = flattenCubic(clip, a, tStart, tMid);
		List<ParamRange> rightHalf = flattenCubic(clip, c, tMid, tEnd);

		//merge adjoining ranges of the two halves
		int i=0;
		if (!rightHalf.isEmpty() && !leftHalf.isEmpty()){
			ParamRange pR = rightHalf.get(0);
			ParamRange pL = leftHalf.get(leftHalf.size() - 1);
			if (Math.abs(pL.tEnd - pR.tStart) < 1e-3){
				pL.tEnd = pR.tEnd;
				++i;
			}
		}

		for(; i<rightHalf.size(); ++i){
			leftHalf.add(rightHalf.get(i));
		}

		return leftHalf;
	}
	
	/**
	 * If the transform cannot be inverted, the stack trace is printed and the identity is
	 * returned, so callers always get a usable transform.
	 */
	private AffineTransform inverseTransform() {
		AffineTransform orig = copyTransform();
		try {
			AffineTransform reverse = orig.createInverse();
			return reverse;
		} catch (NoninvertibleTransformException e) {
			e.printStackTrace();
		}

		return new AffineTransform();
	}
	
	private AffineTransform copyTransform() {
		// A copy, so callers may change the result without changing the graphics state.
		return new AffineTransform(graphicsState.transform);
	}

	/**
	 * Pads the bounds by the line width.
	 */
	@Override
	protected Rectangle2D getVisualBounds() {
		Rectangle2D r = super.getVisualBounds();
		
		// Padding is added only for filled paths. The line width, 1 when no stroke is set, is
		// divided by the scale of each axis. For example, width 2 with scaleX 0.5 gives an x
		// padding of 4, so 2 is added on each side.
		if (((PathObject) getElement()).isFilled()) {
			float widths[] = { 1 };//1 is the default
			if (graphicsState.stroke != null) {
				widths[0] = graphicsState.stroke.getLineWidth();
			}
			double xPadding = Math.abs(widths[0] / graphicsState.transform.getScaleX());
			double yPadding = Math.abs(widths[0] / graphicsState.transform.getScaleY());
			r.setRect(r.getX() - xPadding / 2, r.getY() - yPadding / 2, r.getWidth() + xPadding, r.getHeight() + yPadding);
		}
		
		return r;
	}

	protected Shape getRawShape() {
		return path.getShape();
	}

	@Override
	protected Shape getTransformedShape() {
		return graphicsState.transform.createTransformedShape(getRawShape());
	}

	@Override
	public ElementCopyOperation createOperation() {
		return new SplitOperation();
	}

	@Override
	public void moveToPosition(int toPosition, Vector<UndoOp> uops) {
		if (!isEditable()) {
			return;
		}
		if (toPosition < 0) {
			Log.error(new IllegalArgumentException("toPosition < 0"));
			return;
		}

		if (toPosition == siblings.indexOf(this)) {
			return;
		}

		siblings.remove(this);
		uops.add(new RemoveElementOp(path, elements));
		elements.remove(path);

		if (toPosition < siblings.size()) {

			PageElement insertBefore = siblings.get(toPosition);

			if (insertBefore instanceof BlockElement) {
				((BlockElement) insertBefore).prepareInsertBefore(uops);
			}

			// The content index is read after prepareInsertBefore, since a block element may
			// change the list first.
			int newIndex = insertBefore.getContentIndex();
			// The path is wrapped in the state contents of the element it is inserted before, plus
			// a closing RestoreState, so it is drawn with its own state at the new position.
			List<ContentObject> newModel = createStateContents(insertBefore.graphicsState);
			newModel.add(path);
			newModel.add(new RestoreState());
			siblings.add(toPosition, this);
			
			uops.add(new InsertElementsOp(newModel, elements, newIndex));
			elements.addAll(newIndex, newModel);
		} else {
			Object movePast = null;
			
			List<ContentObject> newModel = null;
			// When appended at the end, the state comes from the parent state group if there is
			// one; otherwise the default state contents are used.
			if (this.parent instanceof StateGroup) {
				newModel = createStateContents(((StateGroup) this.parent).graphicsState);
			} else {
				newModel = createDefaultStateContents();
			}
			
			newModel.add(path);
			newModel.add(new RestoreState());
			siblings.add(this);

			uops.add(new InsertElementsOp(newModel, elements, elements.size()));
			elements.addAll(newModel);
		}

		// refresh and notifyChanged run after both lists are updated, so they see the new order.
		refresh(uops);
		notifyChanged(true, uops);
	}

	@Override
	public void adaptToBackground(Color pageBackground, RenderContext renderContext) {
		Vector<UndoOp> uops = new Vector<UndoOp>();

		// Plain color paints are blended with the page background; pattern paints are handled by
		// the branches below.
		if (hasFill() && !(graphicsState.fillPaint instanceof PatternPaint)){
			setColor(ColorUtils.blend(getFillColor(), pageBackground), true, uops);
		} else if (hasFill() && graphicsState.fillPaint instanceof ShadingBase){
			ShadingBase sb = (ShadingBase)graphicsState.fillPaint;
			sb.setBackground(pageBackground);
		}
		
		if (hasStroke() && !(graphicsState.strokePaint instanceof PatternPaint)){
			// A white stroke has its stroke turned off instead of being blended.
			if (getStrokeColor().equals(Color.white)){
				setStroke(false, uops);
			} else {
				setColor(ColorUtils.blend(getStrokeColor(), pageBackground), false, uops);
			}
				
		} else if (hasStroke() && graphicsState.strokePaint instanceof ShadingBase){
			ShadingBase sb = (ShadingBase)graphicsState.strokePaint;
			sb.setBackground(pageBackground);
		} else if (hasStroke() && graphicsState.strokePaint instanceof TilingPattern){
			
			try {
				TilingPattern pat = (TilingPattern)graphicsState.strokePaint;
				// For a tiling stroke pattern, the pattern's own content is parsed into elements
				// and each one is adapted, after which the method returns.
				ElementParser rpCtx = new ElementParser(renderContext, null);
				for(PageElement child : rpCtx.parse(pat.getContents())){
					child.adaptToBackground(pageBackground, renderContext);
				}
				return;
			} catch (PDFException e) {
				
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs the same checks as adaptToBackground, with the fill and stroke cases each grouped under
	 * one test.
	 */
	public void applyBackground(Color pageBackground, RenderContext renderContext) {
		Vector<UndoOp> uops = new Vector<UndoOp>();

		if (hasFill()) {
			if (!(graphicsState.fillPaint instanceof PatternPaint)) {
				setColor(ColorUtils.blend(getFillColor(), pageBackground), true, uops);
			} else if (graphicsState.fillPaint instanceof ShadingBase) {
				ShadingBase sb = (ShadingBase) graphicsState.fillPaint;
				sb.setBackground(pageBackground);
			}
		}
		if (hasStroke()) {
			if (!(graphicsState.strokePaint instanceof PatternPaint)) {
				if (getStrokeColor().equals(Color.white)) {
					setStroke(false, uops);
				} else {
					setColor(ColorUtils.blend(getStrokeColor(), pageBackground), false, uops);
				}

			} else if (graphicsState.strokePaint instanceof ShadingBase) {
				ShadingBase sb = (ShadingBase) graphicsState.strokePaint;
				sb.setBackground(pageBackground);
			} else if (graphicsState.strokePaint instanceof TilingPattern) {

				try {
					TilingPattern pat = (TilingPattern) graphicsState.strokePaint;
					ElementParser rpCtx = new ElementParser(renderContext, null);
					for (PageElement child : rpCtx.parse(pat.getContents())) {
						child.adaptToBackground(pageBackground, renderContext);
					}
					return;
				} catch (PDFException e) {

					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public List<ElementTypes.Type> getSupportedTypes() {
		return supportedTypes;
	}

	/**
	 * Copies the path into the content list of the source page. The copy is wrapped in the default
	 * state contents and a RestoreState, and is appended at the end.
	 */
	private class SplitOperation implements ElementCopyOperation {

		@Override
		public PageElement execute(RenderContext srcPage, Vector<PageElement> destVec, Collection<? extends ElementOption> destOptions, List<UndoOp> uops) throws PDFException {
			List<ContentObject> newModel = PathElement.this.createDefaultStateContents();

			PathObject newPath = PathElement.this.path.copy();

			newModel.add(newPath);
			newModel.add(new RestoreState());

			List<ContentObject> e = srcPage.getContentList(true);

			// The insertion is logged with the list size before the new items are added.
			uops.add(new InsertElementsOp(newModel, e, e.size()));

			e.addAll(newModel);

			// The new element gets a copy of the graphics state, so later edits to either element
			// do not share state.
			PathElement newElm = new PathElement(newPath, PathElement.this.graphicsState.copy(), PageOps.getTextContext(srcPage), e, destVec, null);

			for (ElementOption opt : destOptions) {
				newElm.addOption(opt);
			}

			destVec.add(newElm);

			// refresh runs after the element is added to destVec and after the options are copied.
			newElm.refresh(uops);
			return newElm;
		}

	}

	@Override
	public String toString(){
		return Messages.BUNDLE.getString("Path");//$NON-NLS-1$
	}

}
