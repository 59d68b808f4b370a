/*
 * Base for editable objects that paint with fill and stroke colours. Colour and line width edits
 * insert setting operators just before the object's operator in the shared list, log each insert
 * as an InsertOperation, and update graphicsState to match. A forward scan of the following
 * operators, tracking SaveState/RestoreState nesting, decides whether the old value must be set
 * again right after the object so later elements keep it. The class also draws and removes Markup
 * highlights and builds state-setting operator lists for subclasses.
 */
package com.solvalio.graphics.edit;

import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.core.undo.Undoable;
import com.solvalio.history.operations.InsertOperation;
import com.solvalio.history.operations.ShapeOperation;
import com.solvalio.pdf.content.operators.BeginMarkedContent;
import com.solvalio.pdf.content.operators.ColorSetting;
import com.solvalio.pdf.content.operators.ConcatMatrix;
import com.solvalio.pdf.content.operators.ContentElement;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.EndMarkedContent;
import com.solvalio.pdf.content.operators.LineWidth;
import com.solvalio.pdf.content.operators.PaintPath;
import com.solvalio.pdf.content.operators.PatternColorSetting;
import com.solvalio.pdf.content.operators.RestoreState;
import com.solvalio.pdf.content.operators.SaveState;
import com.solvalio.pdf.content.operators.SetColor;
import com.solvalio.pdf.content.operators.SetColorSpaceColor;
import com.solvalio.pdf.content.operators.SetPatternColor;
import com.solvalio.pdf.content.operators.processing.ColorState;
import com.solvalio.pdf.content.operators.processing.GraphicsState;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class StrokeFillPgo extends GraphicsObject {
	public StrokeFillPgo(GraphicsState g, RenderContext resources,
			List<ContentOperator> content, Vector<GraphicsObject> pgos, PgoListener listener) {
		super(g, resources, content, pgos, listener);
	}

	/**
	 * The tag of the marked content holding the highlights that highlight() draws.
	 */
	public static final String MARKUP_TAG = "Markup";

	/**
	 * Takes the part of the object inside the area (display space) out of the content.
	 */
	public abstract void redact(Shape area);

	/**
	 * Where content drawn under the object goes: the object's operator (for text, its BT).
	 */
	protected int insertionPoint() {
		// Returns -1 when the operator is no longer in the list, which highlight treats as nothing
		// to do.
		return operators.indexOf(getOperator());
	}

	/**
	 * Draws a highlight of colour c under the object where it meets the area (display space), as
	 * marked content tagged MARKUP_TAG.
	 */
	public void highlight(Shape area, Color c) {
		// Only the overlap of the area's bounding box with the object's bounds is highlighted;
		// e.g. area (0,0,100,100) and bounds (50,50,100,20) give (50,50,50,20), and disjoint boxes
		// give an empty rectangle.
		Rectangle2D r = area.getBounds2D().createIntersection(getBounds());
		int i = insertionPoint();
		if (r.isEmpty() || i < 0)
			return;
		List<ContentOperator> block = new ArrayList<ContentOperator>();
		block.add(new BeginMarkedContent(MARKUP_TAG));
		block.add(new SaveState());
		block.add(new SetColorSpaceColor(c.getRGBColorComponents(null), null, true));
		block.add(new PaintPath(getInverseTransform().createTransformedShape(r), "f", null));
		block.add(new RestoreState());
		block.add(new EndMarkedContent());
		// The block goes in before the object, so the highlight paints first and lies underneath;
		// its save/restore pair keeps the highlight colour from reaching the object.
		operators.addAll(i, block);
	}

	/**
	 * True for a highlight drawn by highlight().
	 */
	public boolean isMarkup() {
		if (this instanceof MarkedRenderable) {
			for (BeginMarkedContent m : ((MarkedRenderable) this).getMarkers()) {
				if (MARKUP_TAG.equals(m.getTag()))
					return true;
			}
		}
		return false;
	}

	/**
	 * Takes the object out of the content; a highlight goes with its whole marked content.
	 */
	public void remove(Vector<Undoable> undo) {
		int start = -1;
		if (isMarkup()) {
			List<BeginMarkedContent> markers = ((MarkedRenderable) this).getMarkers();
			// Searches from the innermost marker outward for a Markup marker. start stays -1 if
			// there is none or if that marker is no longer in the list, and then only the object's
			// own operator is removed.
			for (int m = markers.size() - 1; m >= 0 && start < 0; m--) {
				if (MARKUP_TAG.equals(markers.get(m).getTag()))
					start = operators.indexOf(markers.get(m));
			}
		}
		if (start < 0) {
			PgoSupport.remove(operators, getOperator(), undo);
			return;
		}
		// Removes the operator at start again and again, each removal shifting the next one into
		// place, while counting nested marked content. The EndMarkedContent that brings depth back
		// to 0 ends the loop; e.g. begin, save, colour, path, restore, end removes six operators.
		// The loop relies on PgoSupport.remove taking the operator out of the list.
		int depth = 0;
		while (start < operators.size()) {
			ContentOperator op = operators.get(start);
			PgoSupport.remove(operators, op, undo);
			if (op instanceof BeginMarkedContent)
				depth++;
			else if (op instanceof EndMarkedContent && --depth == 0)
				break;
		}
	}

	public abstract boolean hasFill();
	public abstract boolean hasStroke();

	public abstract void setFilled(boolean filled, Vector<Undoable> undo);
	public abstract void setStroked(boolean stroked, Vector<Undoable> undo);

	public Color getFillColor() {
		return new Color(graphicsState.fillColor.colorSpace.toRgb(
				graphicsState.fillComponents));
	}
	
	public Color getStrokeColor() {
		return new Color(graphicsState.strokeColor.colorSpace.toRgb(
				graphicsState.strokeComponents));
	}

	/**
	 * Apply an undo-able alteration to the color of the path.
	 * 
	 * @param c
	 *            the new color.
	 * @param fill
	 *            fill or stroke.
	 * @param undo
	 *            undo list.
	 */
	public void applyColor(Color c, boolean fill, Vector<Undoable> undo) {
		if(!isInOperators()) {
			return;
		}
		
		int pgoIndex = operators.indexOf(getOperator());
		ColorState cs;
		float[] comps;
		if (fill) {
			cs = graphicsState.fillColor;
			comps = graphicsState.fillComponents;
		} else {
			cs = graphicsState.strokeColor;
			comps = graphicsState.strokeComponents;
		}

		boolean noRestoreNeeded = true;
		boolean noColorSpaceOpNeeded = true;
		// colorSet and colorSpaceSet hold the shallowest save depth, relative to the object, at
		// which a later operator sets this channel's colour or colour space again;
		// Integer.MAX_VALUE means no such setting is in effect.
		int colorSpaceSet = Integer.MAX_VALUE;
		int colorSet = Integer.MAX_VALUE;
		int saveDepth = 0;

		for (int i = pgoIndex + 1; i < operators.size(); ++i) {
			ContentOperator item = operators.get(i);
			// A later element inherits the inserted colour unless a colour setting is in effect at
			// its depth. If the colour space is not set again either, the whole old colour must be
			// restored and the scan stops. The first element at the object's own depth ends the
			// scan.
			if (item instanceof ContentElement) {
				if (colorSet > saveDepth) {
					noColorSpaceOpNeeded = false;
					if (colorSpaceSet > saveDepth) {
						noRestoreNeeded = false;
						break;
					}
				}
				if (saveDepth <= 0) {
					break;
				}
			} else if (item instanceof SaveState) {
				++saveDepth;
			} else if (item instanceof RestoreState) {
				// Leaving the depth where a setting was made takes that setting out of effect. A
				// RestoreState at depth 0 closes the object's own state, so nothing after it
				// inherits the new colour.
				if (saveDepth == colorSpaceSet) {
					colorSpaceSet = Integer.MAX_VALUE;
				}
				if (saveDepth == colorSet) {
					colorSet = Integer.MAX_VALUE;
				}
				if (saveDepth <= 0) {
					break;
				}
				--saveDepth;
			} else if (item instanceof ColorSetting
					&& ((ColorSetting) item).isStroke() != fill) {
				// isStroke() != fill picks settings for the edited channel. Pattern settings only
				// count as a colour space change.
				if (saveDepth < colorSpaceSet) {
					colorSpaceSet = saveDepth;
				}
				if (saveDepth < colorSet) {
					colorSet = saveDepth;
				}
			} else if (item instanceof PatternColorSetting
					&& ((PatternColorSetting) item).isStroke() != fill) {
				if (saveDepth < colorSpaceSet) {
					colorSpaceSet = saveDepth;
				}
			}
		}

		if (noColorSpaceOpNeeded) {
			noRestoreNeeded = true;
		}

		// The colour space is compared by identity. Components are 8-bit channels divided by 255,
		// e.g. 128 becomes about 0.502.
		if (cs.colorSpace == DeviceColorSpace.getDefault()) {
			float[] newComps = new float[] { c.getRed() / 255f,
					c.getGreen() / 255f, c.getBlue() / 255f };
			SetColor set = new SetColor(newComps, fill, false);
			undo.add(new InsertOperation(set, operators, pgoIndex));
			operators.add(pgoIndex, set);

			if (fill) {
				graphicsState.fillComponents = newComps;
			} else {
				graphicsState.strokeComponents = newComps;
			}

			// comps still holds the old values because graphicsState was given a new array.
			// pgoIndex + 2 is just after the object, which the insert above moved to pgoIndex + 1.
			if (!noRestoreNeeded) {
				// reset the middle color
				SetColor previous = new SetColor(comps, fill, false);
				undo.add(new InsertOperation(previous, operators, pgoIndex + 2));
				operators.add(pgoIndex + 2, previous);
			}
		} else {
			float[] newComps = new float[] { c.getRed() / 255f,
					c.getGreen() / 255f, c.getBlue() / 255f };
			SetColorSpaceColor set = new SetColorSpaceColor(newComps, null,
					fill);
			undo.add(new InsertOperation(set, operators, pgoIndex));
			operators.add(pgoIndex, set);

			if (fill) {
				graphicsState.fillComponents = newComps;
				graphicsState.fillColor = new ColorState(DeviceColorSpace
						.getDefault());
			} else {
				graphicsState.strokeComponents = newComps;
				graphicsState.strokeColor = new ColorState(DeviceColorSpace
						.getDefault());
			}

			if (!noRestoreNeeded && !noColorSpaceOpNeeded) {
				if (cs.pattern != null) {
					SetPatternColor pat = new SetPatternColor(cs.colorSpace,
							cs.pattern, fill);
					undo.add(new InsertOperation(pat, operators, pgoIndex + 2));
					operators.add(pgoIndex + 2, pat);
					SetColor previous = new SetColor(comps, fill, false);
					undo.add(new InsertOperation(previous, operators,
							pgoIndex + 3));
					operators.add(pgoIndex + 3, previous);
				} else {
					// reset the rest of the color
					SetColorSpaceColor previous = new SetColorSpaceColor(comps,
							cs.colorSpace, fill);
					undo.add(new InsertOperation(previous, operators,
							pgoIndex + 2));
					operators.add(pgoIndex + 2, previous);
				}
			} else {
				if (!noColorSpaceOpNeeded) {
					// reset the middle color space
					SetPatternColor pat = new SetPatternColor(cs.colorSpace,
							cs.pattern, fill);
					undo.add(new InsertOperation(pat, operators, pgoIndex + 2));
					operators.add(pgoIndex + 2, pat);
				}
			}
		}

		notifyListeners(false, undo);
	}

	public float getLineWidth() {
		if (graphicsState.lineWidth != null) {
			// The stored user-space width is scaled to device size and snapped to a whole number
			// within 1e-4; e.g. 0.5 under a ctm scaling by 2 gives 1.
			float f = (float) (graphicsState.lineWidth.getLineWidth() * getScale());
			if (Math.abs(f - Math.round(f)) < 1e-4) {
				f = Math.round(f);
			}
			return f;
		}
		return 1;
	}
	
	/**
	 * Set the line width using an undoable operation.
	 */
	public void setLineWidth(float w, Vector<Undoable> undo) {
		if(!isInOperators()) {
			return;
		}
		
		// The width is given in device size and is divided back into user space; e.g. 3 under a
		// scale of 2 stores 1.5.
		w = (float) (w / getScale());
		int pgoIndex = operators.indexOf(getOperator());

		// Remember the existing line width
		float lw = -1;
		// lw stays -1 when no width was set, and then no old width is put back after the object.
		if (graphicsState.lineWidth != null) {			
			lw = graphicsState.lineWidth.getLineWidth();
		}
		graphicsState.lineWidth = new LineWidth(w);

		InsertOperation op = new InsertOperation(graphicsState.lineWidth,  operators, pgoIndex);
		undo.add(op);
		operators.add(pgoIndex, graphicsState.lineWidth);

		// Restore the previous line width after this object if a later
		// element would otherwise inherit the new one.
		if (lw >= 0 && hasFollowingInstance(LineWidth.class)) {
			LineWidth oldWidth = new LineWidth(lw);
			op = new InsertOperation(oldWidth, operators, pgoIndex + 2);
			undo.add(op);
			operators.add(pgoIndex + 2, oldWidth);
		}
		notifyListeners(true, undo);
	}
	
	/**
	 * Length of the unit vertical vector after the ctm, e.g. 2 for a ctm scaling by 2 and 0.25 for
	 * one scaling by 0.25. Zero returns 1, so setLineWidth never divides by zero.
	 */
	private double getScale() {
		AffineTransform tx = new AffineTransform(graphicsState.ctm);
		Point2D.Double dst = new Point2D.Double(0, 1);
		tx.deltaTransform(dst, dst);
		double d = Point2D.distance(0, 0, dst.x, dst.y);
		if (d == 0) {
			return 1;
		}
		return d;
	}

	private boolean hasFollowingInstance(Class<?> c) {
		int pgoIndex = operators.indexOf(getOperator());
		// Returns false when an operator of class c at the object's depth, or the RestoreState
		// closing that depth, comes before any element. degenerate never goes below 0, so any
		// element at any depth returns true, and a c operator inside a nested save is ignored.
		// Reaching the end of the list also returns true.
		int degenerate = 0;
		for (int i = pgoIndex + 1; i < operators.size(); ++i) {
			ContentOperator item = operators.get(i);
			if (item instanceof ContentElement) {
				if (degenerate >= 0) {
					return true;
				}
			} else if (item instanceof SaveState) {
				++degenerate;
			} else if (item instanceof RestoreState) {
				if (degenerate <= 0) {
					return false;
				}
				--degenerate;
			} else if (degenerate == 0 && c.isInstance(item)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A pattern colour is converted through its colour space to packed RGB and written as three
	 * 0..1 values with a null colour space; e.g. 0x80FF00 gives about 0.502, 1, 0. Fill is written
	 * before stroke.
	 */
	private void addColorOperators(List<ContentOperator> content) {
		if (graphicsState.fillColor.pattern != null) {
			int rgb = graphicsState.fillColor.colorSpace.toRgb(graphicsState.fillComponents);
			float[] comps = new float[] {((rgb >> 16) & 0xff) / 255f,
					((rgb >> 8) & 0xff) / 255f, (rgb & 0xff) / 255f};
			content.add(new SetColorSpaceColor(comps, null, true));
		} else {
			content.add(new SetColorSpaceColor(graphicsState.fillComponents, graphicsState.fillColor.colorSpace,
					true));
		}

		if (graphicsState.strokeColor.pattern != null) {
			int rgb = graphicsState.strokeColor.colorSpace.toRgb(graphicsState.strokeComponents);
			float[] comps = new float[] { ((rgb >> 16) & 0xff) / 255f,
					((rgb >> 8) & 0xff) / 255f, (rgb & 0xff) / 255f };
			content.add(new SetColorSpaceColor(comps, null, false));
		} else {
			content.add(new SetColorSpaceColor(graphicsState.strokeComponents,
					graphicsState.strokeColor.colorSpace, false));
		}
	}
	
	protected List<ContentOperator> buildStateOps() {
		List<ContentOperator> content = new ArrayList<ContentOperator>();
		// The ConcatMatrix gets a copy of the ctm, so later changes to the state's ctm do not
		// alter the emitted operator.
		content.add(new SaveState());
		addColorOperators(content);
		if (graphicsState.textState != null) {
			content.add(graphicsState.textState.copy());
		}
		if (graphicsState.lineWidth != null) {
			content.add(graphicsState.lineWidth.copy());
		}

		content.add(new ConcatMatrix(new AffineTransform(graphicsState.ctm)));
		
		return content;
	}
	protected List<ContentOperator> buildStateOpsFor(GraphicsState g) {
		List<ContentOperator> content = new ArrayList<ContentOperator>();
		content.add(new SaveState());
		addColorOperators(content);
		if (graphicsState.textState != null) {
			content.add(graphicsState.textState.copy());
		}
		if (graphicsState.lineWidth != null) {
			content.add(graphicsState.lineWidth.copy());
		}

		// The matrix applies this ctm and then g's inverse; e.g. g scaling by 2 and this object by
		// 6 gives a scale of 3, and a singular g.ctm gives identity. Colours, text state and line
		// width still come from this object's state, not from g.
		AffineTransform tx = multiplyInverse(g.ctm, graphicsState.ctm);
		content.add(new ConcatMatrix(tx));
		
		return content;
	}

	protected void applyTransform(AffineTransform transform,
			Vector<Undoable> undo) {
		// The clip path is moved in user space and the device clip is rebuilt from it through the
		// ctm. ShapeOperation takes the old shape before setPath replaces it.
		if (path != null) {
			// Transform the clip path operator along with the object.
			GeneralPath transformedClip = new GeneralPath(path.getPath());
			transformedClip.transform(transform);

			undo.add(new ShapeOperation(path, path.getPath(),
					transformedClip));

			path.setPath((Shape) transformedClip);

			graphicsState.clipShape = graphicsState.ctm
					.createTransformedShape(transformedClip);
		} else {
			// The device-space clip goes through the inverse ctm, then transform, then the ctm: it
			// is moved in user space and mapped back. If the ctm is singular, the clip stays
			// unchanged.
			try {
				AffineTransform inverse = graphicsState.ctm.createInverse();
				inverse.preConcatenate(transform);
				inverse.preConcatenate(graphicsState.ctm);
				graphicsState.clipShape = inverse
						.createTransformedShape(graphicsState.clipShape);
			} catch (NoninvertibleTransformException e) {
			}
		}
	}
}
