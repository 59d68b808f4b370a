/*
 * Represents a BMC operator: it writes its tag as a name followed by BMC, and on a render context
 * it opens marked content with no property list.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.objects.ContentWriter;

/**
 * BMC: begins marked content with a tag.
 */
public class BeginMarkedContent extends ContentOperator {
	private String tag;

	public BeginMarkedContent(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	@Override
	public void writeTo(ContentWriter out) throws com.solvalio.pdf.PDFException {
		out.writeName(tag);
		out.writeOperator("BMC");
	}

	@Override
	public void execute(RenderContext ctx) {
		// null means no property list; MarkedContentOperator passes its properties here instead.
		ctx.beginMarkedContent(tag, null);
	}
}
