/*
 * Writes a bare S; it overrides only writeTo, so it draws and stores nothing.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.objects.ContentWriter;

/**
 * S with no current path; it paints nothing.
 */
public class StrokePath extends ContentOperator {
	@Override
	public void writeTo(ContentWriter out) {
		out.writeOperator("S");
	}
}
