package com.solvalio.graphics.edit;

import com.solvalio.core.undo.Undoable;
import com.solvalio.document.Page;
import com.solvalio.history.operations.InsertOperation;
import com.solvalio.history.operations.NotifyOperation;
import com.solvalio.history.operations.RemoveOperation;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.AnnotationProperties;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.EndMarkedContent;
import com.solvalio.pdf.content.operators.MarkedContentOperator;
import com.solvalio.pdf.content.operators.PathOperator;
import com.solvalio.pdf.content.operators.RestoreState;
import com.solvalio.pdf.content.operators.SaveState;
import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.util.Diagnostics;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * Editable view of one painting operator in an operator list shared with its siblings. Edits
 * insert and remove operators in that list and update this object's own graphics state.
 */
public abstract class GraphicsObject {
	protected RenderContext resources;

	protected GraphicsState graphicsState;
	protected List<ContentOperator> operators;
	protected Vector<GraphicsObject> pgos;
	protected PathOperator path;
	protected Rectangle2D bounds;
	protected Rectangle2D deviceBounds;

	protected List<PgoListener> listeners = new ArrayList<PgoListener>();

	public GraphicsObject(GraphicsState g, RenderContext resources,
			List<ContentOperator> content, Vector<GraphicsObject> pgos, PgoListener listener) {
		// Works on g.copy() rather than g itself.
		graphicsState = g.copy();
		this.resources = resources;
		this.operators = content;
		this.pgos = pgos;
		if(listener != null){
			this.addListener(listener);
		}
	}

	/**
	 * Calculate the geometry of this object.
	 * 
	 * @return a path representing the boundary of this object.
	 */
	protected abstract Shape computeShape();

	/**
	 * Move this object by a certain distance.
	 * 
	 * @param dx
	 *            horizontal distance to move.
	 * @param dy
	 *            vertical distance to move.
	 * @param undo
	 *            list of undo operations.
	 */
	public abstract void moveBy(double dx, double dy, Vector<Undoable> undo);

	/**
	 * Apply the current state of this object to its operators.
	 * 
	 * @param undo
	 *            list of undo operations.
	 */
	public abstract void applyAll(Vector<Undoable> undo) throws PDFException;

	/**
	 * Get an object that represents the value of this object.
	 */
	public abstract Object getValue();

	/**
	 * Determine the operator associated with this object.
	 */
	public abstract ContentOperator getOperator();

	public abstract void setColor(Color c, Page page)
			throws PDFException;

	/**
	 * Edits find the operator with indexOf. -1 means it is gone from the list; that is logged and
	 * false is returned so callers skip the edit.
	 */
	protected boolean isInOperators() {
		int pgoIndex = operators.indexOf(getOperator());
		if (pgoIndex == -1) {
			Diagnostics.log(new RuntimeException("paint pgo missing from rendering pgos list"));
			return false;
		}
		return true;
	}

	protected void updateBounds() {
		this.bounds = computeBounds();
		// Device bounds are the object bounds cut by the clip shape.
		this.deviceBounds = CharUtils.clip(graphicsState.clipShape, bounds).getBounds2D();
	}
	
	protected void updateDeviceBounds() {
		this.bounds = computeBounds();
		// Clips against the clip path mapped through the ctm. Without a path, device bounds equal
		// bounds.
		if (path != null) {
			this.deviceBounds = CharUtils
					.clip(graphicsState.ctm.createTransformedShape(path.getPath()), bounds)
					.getBounds2D();
		} else {
			this.deviceBounds = this.bounds;
		}
	}

	public Rectangle2D getTransformedBounds() {
		if (path != null) {
			return CharUtils
					.clipBounds(graphicsState.ctm.createTransformedShape(path.getPath()), bounds)
					.getBounds2D();
		}
		return this.bounds;
	}

	protected Rectangle2D computeBounds() {
		return computeShape().getBounds2D();
	}

	public Rectangle2D getDeviceBounds() {
		return this.deviceBounds;
	}

	public Rectangle2D getBounds() {
		return this.bounds;
	}

	public GraphicsState getGraphicsState() {
		return graphicsState;
	}
	
	public void addListener(PgoListener listener) {
		// Duplicates are ignored; listeners are called in the order they were added.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	protected void notifyListeners(boolean linechange, Vector<Undoable> undo) {
		if (linechange && undo != null){
			// When resources is a FormPgo, a line-width change also records a NotifyOperation
			// carrying its page label.
			if (this.resources instanceof FormPgo){
				undo.add(new NotifyOperation(((FormPgo)this.resources).getPageLabel()));
			}
		}
		
		for (int i = 0; i < listeners.size(); ++i)
		{
			if (listeners.get(i) != null)
			{
				listeners.get(i).onChange(this, linechange);
			}
		}
	}

	/**
	 * Logs and falls back to identity when the ctm cannot be inverted.
	 */
	protected AffineTransform getInverseTransform() {
		try {
			return graphicsState.ctm.createInverse();
		} catch (NoninvertibleTransformException e) {
			Diagnostics.log(e);
			return new AffineTransform();
		}
	}

	protected void detachPath(Vector<Undoable> undo) {
		if (path != null) {
			// After removal, the clip becomes the object's own bounds, so it no longer cuts into
			// the object.
			undo.add(new RemoveOperation(path, operators));
			operators.remove(path);
			path = null;
			graphicsState.clipShape = this.getBounds();
		}
	}

	public boolean needsClipPath() {
		// A clip path is needed when the clip does not fully contain the bounds.
		return !graphicsState.clipShape.contains(getBounds());
	}

	public void insertPath(List<Undoable> undo) {
		if (!isInOperators()) {
			return;
		}

		if (needsClipPath()) {
			path = createPath();
			synchronized (operators) {
				int pgoIndex = operators.indexOf(getOperator());

				// If the object is already followed by a restore, only the
				// path needs to be inserted before it.
				if (pgoIndex + 1 < operators.size()
						&& operators.get(pgoIndex + 1) instanceof RestoreState) {
					undo.add(new InsertOperation(path, operators, pgoIndex));
					operators.add(pgoIndex, path);
				} else {
					// The restore goes in first, after the object, so pgoIndex stays valid for the
					// two inserts in front of it.
					RestoreState restore = new RestoreState();
					undo.add(new InsertOperation(restore, operators,
							pgoIndex + 1));
					operators.add(pgoIndex + 1, restore);

					undo.add(new InsertOperation(path, operators, pgoIndex));
					operators.add(pgoIndex, path);

					SaveState save = new SaveState();
					undo.add(new InsertOperation(save, operators, pgoIndex));
					operators.add(pgoIndex, save);
				}
			}
		} else {
			path = null;
			graphicsState.clipShape = getBounds();
		}
	}

	public PathOperator createPath() {
		// The clip shape is in device space. Mapping it through the inverse ctm gives a user-space
		// path that draws in place under the object's ctm.
		return new PathOperator(new GeneralPath(getInverseTransform()
				.createTransformedShape(graphicsState.clipShape)));
	}

	/**
	 * Compute a transform that scales this object about a corner of its device
	 * bounds, chosen from the given index and the rotation.
	 * 
	 * @param rotate
	 *            an index from 4 to 7 selecting the anchor corner.
	 * @param dx
	 *            horizontal scale factor.
	 * @param dy
	 *            vertical scale factor.
	 * @param rotate2
	 *            the rotation in degrees (0, 90, 180 or 270).
	 * @return the scaling transform in user space.
	 */
	protected AffineTransform computeRotationTransform(int rotate, double dx,
			double dy, double rotate2) {
		// Chooses the anchor corner of the device bounds from the index and rotation. For rotation
		// 0, index 4 anchors at max X and max Y, and index 7 at min X and min Y. Any other
		// rotation anchors at min X and min Y.
		AffineTransform transform = new AffineTransform();

		double x = 0;
		double y = 0;

		boolean swapX = false;
		boolean swapY = false;
		if (rotate2 == 0) {
			if (rotate == 6 || rotate == 4) {
				swapX = true;
			}
			if (rotate == 5 || rotate == 4) {
				swapY = true;
			}
		} else if (rotate2 == 90) {
			if (rotate == 7 || rotate == 6) {
				swapX = true;
			}

			if (rotate == 4 || rotate == 6) {
				swapY = true;
			}
		} else if (rotate2 == 180) {
			if (rotate == 5 || rotate == 7) {
				swapX = true;
			}
			if (rotate == 6 || rotate == 7) {
				swapY = true;
			}
		} else if (rotate2 == 270) {
			if (rotate == 4 || rotate == 5) {
				swapX = true;
			}
			if (rotate == 7 || rotate == 5) {
				swapY = true;
			}
		}

		if (swapX) {
			x = deviceBounds.getMaxX();
		} else {
			x = deviceBounds.getMinX();
		}

		if (swapY) {
			y = deviceBounds.getMaxY();
		} else {
			y = deviceBounds.getMinY();
		}

		Point2D center = new Point2D.Double(x, y);
		AffineTransform userToBaseTransform = null;
		try {
			userToBaseTransform = graphicsState.ctm.createInverse();
		} catch (NoninvertibleTransformException e) {
			Diagnostics.log(e);
			return new AffineTransform();
		}

		double centerX = center.getX();
		double centerY = center.getY();

		// translate to the anchor corner
		transform.translate(centerX, centerY);
		// scale
		transform.scale(dx, dy);
		// translate back from the anchor corner
		transform.translate(-centerX, -centerY);
		// apply the current transformation matrix first
		transform.concatenate(graphicsState.ctm);
		// Apply the inverse of the user to base transform after the rest have
		// been applied.
		transform.preConcatenate(userToBaseTransform);

		return transform;
	}

	/**
	 * Compute a translation in user space from a translation in device space.
	 * 
	 * @param dx
	 *            the horizontal distance.
	 * @param dy
	 *            the vertical distance; its sign is flipped before conversion.
	 * @return the translation, or null if the matrix cannot be inverted.
	 */
	protected AffineTransform translationFor(double dx, double dy) {
		// dy is negated before conversion. With an identity ctm, (3, 4) gives translate(3, -4).
		try {
			AffineTransform baseTransform = graphicsState.ctm.createInverse();
			
			Point2D tr = new Point2D.Double(dx, -dy);
			Point2D newTr = baseTransform.deltaTransform(tr, null);
			AffineTransform transform = new AffineTransform();
			transform.translate(newTr.getX(), newTr.getY());

			return transform;
		} catch (NoninvertibleTransformException e) {
			Diagnostics.log(e);
		}

		return null;
	}

	public List<AnnotationProperties.Entry> getPendingChanges() {
		return new ArrayList<AnnotationProperties.Entry>();
	}

	public void addMarkedContent(int mcid, String tag) {
		// The end marker goes in after the object first, so index still points at the object when
		// the begin marker is inserted before it. No undo entries are recorded.
		int index = operators.indexOf(getOperator());
		
		operators.add(index + 1, new EndMarkedContent());
		PdfDictionary dic = new PdfDictionary();
		dic.put("MCID", new PdfInteger(mcid));
		operators.add(index, new MarkedContentOperator(tag, dic));
	}
	
	public Vector<GraphicsObject> getSiblings() {
		return pgos;
	}
	
	public Collection<? extends PgoListener> getListeners() {
		return listeners;
	}

	public abstract void updateIndex(int index, Vector<Undoable> undo);

	public Shape getShape() {
		return computeShape();
	}

	/**
	 * Returns f⁻¹ · newCtm, or identity after logging when f cannot be inverted.
	 */
	protected static AffineTransform multiplyInverse(AffineTransform f, AffineTransform newCtm) {
		try {
			AffineTransform inverse = f.createInverse();
			inverse.concatenate(newCtm);
			return inverse;
		} catch (NoninvertibleTransformException e) {
			Diagnostics.log(new RuntimeException(e));
			return new AffineTransform();
		}
	}
	
	public RenderContext getContext() {
		return resources;
	}
	
	/**
	 * Without a clip path, returns the operator's own index. Otherwise returns the nearest
	 * PathOperator before it, or -1 when there is none.
	 */
	public int findPathIndex() {
		int pgoIndex = operators.indexOf(getOperator());
		if(!needsClipPath()){
			return pgoIndex;
		}
		
		for(int i = pgoIndex-1; i >= 0; --i){
			ContentOperator item = operators.get(i);
			if(item instanceof PathOperator){
				return i;
			}
		}
		
		return -1;
	}
}
