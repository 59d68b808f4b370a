/*
 * Writes the ri operator with the intent name taken from its PdfName; it overrides only writeTo,
 * so the intent is kept just for writing back.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.PdfName;

/**
 * ri: the rendering intent. Colours are converted the same way whatever the intent.
 */
public class SetRenderingIntent extends ContentOperator {
	private PdfName intent;

	public SetRenderingIntent(PdfName intent) {
		this.intent = intent;
	}

	@Override
	public void writeTo(ContentWriter out) {
		out.writeName(intent.getValue());
		out.writeOperator("ri");
	}
}
