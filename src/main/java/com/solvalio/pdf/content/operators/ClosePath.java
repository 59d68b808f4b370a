/*
 * An h operator that only writes itself; running it changes nothing, because it inherits a no-op
 * applyToState.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.objects.ContentWriter;

/**
 * h with no path to close; it changes nothing.
 */
public class ClosePath extends ContentOperator {
	@Override
	public void writeTo(ContentWriter out) {
		out.writeOperator("h");
	}
}
