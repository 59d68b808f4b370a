/*
 * Interface through which graphics objects reach the owner of their operators, either a page or a
 * FormPgo. The owner supplies the document, page dictionary, bounds and display transform, names
 * images in its resources, and writes edited operators back through refresh.
 */
package com.solvalio.graphics.edit;

import com.solvalio.core.undo.Undoable;
import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.Vector;

/**
 * What the graphics objects of some content need from the content's owner: a page, or a form
 * XObject whose objects are edited inside it.
 */
public interface RenderContext {
	/**
	 * Re-inserts the clip paths of the objects into the owner's operators (once until reset).
	 */
	void collectRenderPaths(Vector<GraphicsObject> result, Vector<Undoable> undoables);

	/**
	 * The area that stands for the page; for a FormPgo, the form's own shape.
	 */
	Shape getPageBounds();

	/**
	 * The dictionary of the page the content is drawn on; a FormPgo passes on its outer context's
	 * dictionary.
	 */
	PdfDictionary getPageDictionary();

	/**
	 * The resource name of an image XObject in the owner's resources, adding it when needed.
	 */
	String getResourceName(PdfRef ref) throws PDFException;

	PdfDocument getDocument();

	/**
	 * Writes the owner's operators back into its content.
	 */
	void refresh() throws PDFException;

	/**
	 * Registers a resource name with the owner.
	 */
	void registerName(String name) throws PDFException;

	/**
	 * Registers a new image stream in the document and names it in the owner's resources.
	 */
	String getNameForRef(PdfStream stream) throws PDFException;

	/**
	 * Forgets that the render paths were collected.
	 */
	void reset();

	/**
	 * Maps page user space to the display space the objects' bounds are given in.
	 */
	AffineTransform getInitialTransform();
}
