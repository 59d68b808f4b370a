/*
 * A BDC operator that adds a property list to the tag of BeginMarkedContent; it is written as tag,
 * properties, BDC, and both are passed to the render context when it runs.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.PdfObject;

/**
 * BDC: begins marked content with a tag and a property list (a resource name or a dictionary).
 * Under the tag OC it hides its content while its optional content is off.
 */
public class MarkedContentOperator extends BeginMarkedContent {
	private PdfObject properties;

	public MarkedContentOperator(String tag, PdfObject properties) {
		super(tag);
		this.properties = properties;
	}

	public PdfObject getProperties() {
		return properties;
	}

	@Override
	public void writeTo(ContentWriter out) throws PDFException {
		out.writeName(getTag());
		// writeObject writes the property list in whichever form it is held, a name or a
		// dictionary.
		out.writeObject(properties);
		out.writeOperator("BDC");
	}

	@Override
	public void execute(RenderContext ctx) {
		// The context receives the properties as they are held, unresolved, so any OC visibility
		// decision belongs to beginMarkedContent.
		ctx.beginMarkedContent(getTag(), properties);
	}
}
