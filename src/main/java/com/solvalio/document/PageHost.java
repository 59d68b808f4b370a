/*
 * Lists what the content editors call on the page they edit. collectRenderPaths supplies the
 * page's graphics objects and records the edits it makes as undoables, and refresh writes changed
 * operators back into the page contents. XObject resource names come from getResourceName or
 * getNameForRef, and registerName reserves a name so that later requests never hand it out again.
 * Because it extends RenderContext, a host can be passed wherever the editors take a render
 * context.
 */
package com.solvalio.document;

import com.solvalio.core.undo.Undoable;
import com.solvalio.graphics.edit.GraphicsObject;
import com.solvalio.graphics.edit.RenderContext;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.Shape;
import java.util.Vector;

/**
 * What the content editors need from the page they edit: its content as graphics objects, its
 * bounds and dictionary, resource names, and a way to write edits back.
 */
public interface PageHost extends RenderContext {
	/**
	 * Adds the page's graphics objects to result, recording the edits made on the way in
	 * undoables.
	 */
	void collectRenderPaths(Vector<GraphicsObject> result, Vector<Undoable> undoables);

	/**
	 * The crop box.
	 */
	Shape getPageBounds();

	PdfDictionary getPageDictionary();

	/**
	 * The XObject resource name of the reference, added to the page resources when missing.
	 */
	String getResourceName(PdfRef ref) throws PDFException;

	PdfDocument getDocument();

	/**
	 * Writes the edited operators back into the page contents.
	 */
	void refresh() throws PDFException;

	/**
	 * Keeps the resource name from being handed out for anything else.
	 */
	void registerName(String name) throws PDFException;

	/**
	 * Registers the stream and gives its XObject resource name.
	 */
	String getNameForRef(PdfStream stream) throws PDFException;
}
