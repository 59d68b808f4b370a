/*
 * Holds the annotations picked together on one page, with their document and page and a flag that
 * select sets, and works out the rectangle they cover when asked.
 */
package com.solvalio.document.selection;

import com.solvalio.document.Page;
import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.annotation.PdfAnnotation;
import com.solvalio.pdf.font.cache.PdfResources;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * A set of annotations of one page selected together, and the area they cover (page display
 * space).
 */
public class AnnotationSelection {
	/**
	 * The caller's vector is stored as given, so later changes to it show in getAnnotations and
	 * getBounds.
	 */
	private final Vector<PdfAnnotation> annotations;
	private final PdfDocument document;
	private final Page page;
	private boolean selected;

	public AnnotationSelection(Vector<PdfAnnotation> annotations, PdfDocument document, PdfResources resources, Page page) {
		this.annotations = annotations;
		this.document = document;
		this.page = page;
	}

	/**
	 * Makes this the active selection.
	 */
	public void select() {
		selected = true;
	}

	public boolean isSelected() {
		return selected;
	}

	public Vector<PdfAnnotation> getAnnotations() {
		return annotations;
	}

	public Page getPage() {
		return page;
	}

	public PdfDocument getDocument() {
		return document;
	}

	/**
	 * The union of the annotation bounds, or null when the selection is empty.
	 */
	public Rectangle2D getBounds() {
		Rectangle2D r = null;
		for (PdfAnnotation a : annotations) {
			Rectangle2D b = a.getBounds();
			if (b != null) {
				if (r == null) {
					// Cloning the first bounds means later add calls grow a copy and leave each
					// annotation's own rectangle unchanged; annotations with null bounds are
					// skipped, so the result is null if every one has none.
					r = (Rectangle2D) b.clone();
				} else {
					r.add(b);
				}
			}
		}
		return r;
	}
}
