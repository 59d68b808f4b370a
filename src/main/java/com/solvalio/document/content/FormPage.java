/*
 * Lets the page drawing code draw into a form XObject. The constructor builds the form stream and
 * points pageDict, contentStream and resources at that one object, so drawing appends to the
 * form's data and new resources land in its Resources. When the form belongs to a page, fetching
 * the stream for drawing makes that page drop its parsed content.
 */
package com.solvalio.document.content;

import com.solvalio.document.Page;
import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.support.PdfUtils;

import java.awt.geom.Rectangle2D;

/**
 * A form XObject drawn on like a page: its dictionary is the form stream itself, whose data is
 * what is drawn on it, and whose resources collect the fonts and images used. The box is both
 * its BBox and its media and crop box.
 */
public class FormPage extends Page {
	private final Page parent;

	/**
	 * @param parent
	 *            the page the form is made for, or null for a scratch form
	 */
	public FormPage(PdfDocument doc, Page parent, Rectangle2D bbox) throws PDFException {
		// The base page is set up at the box's size, and then its dictionary, content stream,
		// resources and boxes are replaced by the form's own.
		super(doc, bbox.getWidth(), bbox.getHeight());
		this.parent = parent;
		ContentStream form = new ContentStream();
		form.put("Type", new PdfName("XObject"));
		form.put("Subtype", new PdfName("Form"));
		form.put("BBox", PdfUtils.toPdfArray(bbox));
		// pageDict and contentStream are one object, so the operators drawn become the stream data
		// and entries put on it go into the form dictionary.
		pageDict = form;
		contentStream = form;
		resources = new PdfResources(form);
		// Cloned so that later changes to the caller's rectangle do not move the form's boxes.
		mediaBox = (Rectangle2D) bbox.clone();
		cropBox = (Rectangle2D) bbox.clone();
	}

	@Override
	protected ContentStream getContentStream() {
		// what the page parsed of this form is out of date once more is drawn on it
		if (parent != null) {
			parent.forgetContent();
		}
		return (ContentStream) pageDict;
	}

	/**
	 * A form made for a page is checked like the page; a scratch form is not.
	 */
	public boolean needsPermissionCheck() {
		return parent != null;
	}
}
