/*
 * Edits a form XObject drawn by some content as one graphics object that also serves as the
 * RenderContext of its own content. The constructor builds child objects from the form's operators
 * under a copy of the outer graphics state, with the form's matrix and bounding box applied.
 * Moves, recolours and redactions then change the children or the outer operator list, and refresh
 * writes the form's operators back into its stream. Because the children's matrices derive from
 * graphicsState, any change to it must be followed by rebuilding them.
 */
package com.solvalio.graphics.edit;

import com.solvalio.catalog.PageInfo;
import com.solvalio.core.form.CatalogForm;
import com.solvalio.core.undo.Undoable;
import com.solvalio.document.Page;
import com.solvalio.document.PdfDocument;
import com.solvalio.document.groups.Group;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.RedactAnnotation;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.FormXObject;
import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.util.Diagnostics;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Vector;

/**
 * A form XObject painted by the content. Its own content is edited through its children, with
 * the form as their context; refresh() writes the form's stream.
 */
public class FormPgo extends GraphicsObject implements RenderContext, Group {
	protected FormXObject element;
	private AffineTransform initialTransform;
	/**
	 * Objects built from the form's operators with this form as their context; replaced on each
	 * rebuild.
	 */
	private Vector<GraphicsObject> children;
	private PgoListener listener;
	/**
	 * Set once collectRenderPaths has run; cleared by reset.
	 */
	private boolean populated;

	public FormPgo(FormXObject element, GraphicsState g, RenderContext resources, List<ContentOperator> content,
			Vector<GraphicsObject> pgos, AffineTransform initialTransform, PgoListener listener) throws PDFException {
		super(g, resources, content, pgos, listener);
		this.element = element;
		this.initialTransform = initialTransform;
		this.listener = listener;
		// The children must exist before updateBounds, since computeShape falls back to their
		// union when the form has no bounding box.
		buildChildren();
		updateBounds();
	}

	private void buildChildren() throws PDFException {
		CatalogForm form = element.getContent();
		// Works on a copy so the form matrix and clip apply only to the children, not to this
		// object's own state.
		GraphicsState inner = graphicsState.copy();
		inner.ctm.concatenate(form.getMatrix());
		if (form.getBBox() != null)
			inner.clipShape = CharUtils.clip(inner.clipShape, inner.ctm.createTransformedShape(form.getBBox()));
		children = new PgoBuilder(inner, this, listener).buildPgos(form.getOperators());
	}

	public Vector<GraphicsObject> getChildren() {
		return children;
	}

	@Override
	public List<?> getItems() {
		return children;
	}

	@Override
	protected Shape computeShape() {
		CatalogForm form = element.getContent();
		AffineTransform t = new AffineTransform(graphicsState.ctm);
		t.concatenate(form.getMatrix());
		if (form.getBBox() != null)
			return t.createTransformedShape(form.getBBox());
		Rectangle2D r = null;
		for (GraphicsObject child : children) {
			if (r == null)
				r = child.getBounds().getBounds2D();
			else
				r.add(child.getBounds());
		}
		return r == null ? new Rectangle2D.Double() : r;
	}

	@Override
	public ContentOperator getOperator() {
		return element;
	}

	@Override
	public Object getValue() {
		return element.getContent();
	}

	/**
	 * The label of the page the form is drawn on, or null.
	 */
	public String getPageLabel() {
		try {
			PdfDocument doc = getDocument();
			PageInfo page = doc.findPageByRef(getPageDictionary().getRef());
			// Null both when the page is not found and when the lookup fails; the failure is only
			// logged.
			return page == null ? null : doc.getPageLabel(page.getPageIndex());
		} catch (PDFException e) {
			Diagnostics.log(e);
			return null;
		}
	}

	@Override
	public void moveBy(double dx, double dy, Vector<Undoable> undo) {
		// A null translation means there is nothing to move.
		AffineTransform t = translationFor(dx, dy);
		if (t == null)
			return;
		PgoSupport.transform(operators, element, t, undo);
		// The form is wrapped in q cm Q in the operators, and the same matrix goes into the state
		// so the bounds and the rebuilt children match what is drawn.
		graphicsState.ctm.concatenate(t);
		try {
			// If the rebuild fails, the old children stay in place and only a log entry remains.
			buildChildren();
		} catch (PDFException e) {
			Diagnostics.log(e);
		}
		updateBounds();
		notifyListeners(false, undo);
	}

	@Override
	public void applyAll(Vector<Undoable> undo) {
		insertPath(undo);
	}

	/**
	 * Recolours the form's content.
	 */
	@Override
	public void setColor(Color c, Page page) throws PDFException {
		for (GraphicsObject child : children)
			child.setColor(c, page);
		// Each child changes the form's operators; refresh then writes them into the stream once.
		refresh();
	}

	@Override
	public void updateIndex(int index, Vector<Undoable> undo) {
		PgoSupport.move(operators, element, index, undo);
	}

	/**
	 * Applies redactions (page space shapes) to the form's content, and reports the index of the
	 * page when the form changed.
	 */
	public void redact(List<?> redactions, IndexCallback callback) throws PDFException {
		boolean changed = false;
		PageInfo page = getDocument().findPageByRef(getPageDictionary().getRef());
		for (Object o : redactions) {
			RedactAnnotation annot = (RedactAnnotation) o;
			// The children are built like the page's render list, y down from the crop box top;
			// the annotation is y down from the media box top.
			AffineTransform toChildren = AffineTransform.getTranslateInstance(0,
					page == null ? 0 : page.getCropBox().getMaxY() - annot.getPageHeightValue());
			for (GraphicsObject child : children) {
				// Nested forms handle the list themselves and refresh their own streams, so they
				// do not set changed here.
				if (child instanceof FormPgo) {
					((FormPgo) child).redact(redactions, callback);
				} else if (child instanceof StrokeFillPgo) {
					// Paths are redacted by the exact quad shapes, while images below take the
					// bounding rectangle of each quad path.
					for (Shape s : annot.getQuadShapes()) {
						Shape d = toChildren.createTransformedShape(s);
						if (child.getBounds().intersects(d.getBounds2D())) {
							((StrokeFillPgo) child).redact(d);
							changed = true;
						}
					}
				} else if (child instanceof ImagePgo) {
					for (Shape s : annot.getQuadPaths()) {
						Rectangle2D d = toChildren.createTransformedShape(s).getBounds2D();
						if (child.getBounds().intersects(d)) {
							((ImagePgo) child).redact(d);
							changed = true;
						}
					}
				}
			}
		}
		if (changed) {
			// The stream is written only when something in this form changed; the callback also
			// needs the page to have been found.
			refresh();
			if (page != null && callback != null)
				callback.onIndex(page.getPageIndex());
		}
	}

	// ------------------------------------------------------------------------------------------
	// the context of the children

	@Override
	public void collectRenderPaths(Vector<GraphicsObject> result, Vector<Undoable> undoables) {
		// Runs the reorder only on the first call until reset, and on the form's operators rather
		// than the outer content.
		if (!populated) {
			PgoReorderer.reorderPgos(element.getContent().getOperators(), result, undoables);
			populated = true;
		}
	}

	@Override
	public Shape getPageBounds() {
		// For the children, the form's own area plays the part of the page bounds.
		return computeShape();
	}

	@Override
	public PdfDictionary getPageDictionary() {
		// Page and document come from the outer context, so forms nested at any depth reach the
		// page that draws them.
		return resources.getPageDictionary();
	}

	@Override
	public String getResourceName(PdfRef ref) throws PDFException {
		// Names are looked up in the form's own resources, not the page's.
		return element.getContent().getResources().getImageName(ref);
	}

	@Override
	public PdfDocument getDocument() {
		return resources.getDocument();
	}

	/**
	 * Writes the form's operators into its stream.
	 */
	@Override
	public void refresh() throws PDFException {
		PdfStream s = element.getContent().getDictionary();
		// The operators are serialized and stored Flate-compressed in the form's stream.
		s.setFlateData(element.getContent().getOperators().toBytes());
	}

	@Override
	public void registerName(String name) throws PDFException {
		resources.registerName(name);
	}

	@Override
	public String getNameForRef(PdfStream stream) throws PDFException {
		// The outer context registers the stream and its returned name is dropped; the name
		// reported is the one in the form's resources.
		resources.getNameForRef(stream);
		return getResourceName(stream.getRef());
	}

	@Override
	public void reset() {
		populated = false;
	}

	@Override
	public AffineTransform getInitialTransform() {
		return initialTransform;
	}
}
