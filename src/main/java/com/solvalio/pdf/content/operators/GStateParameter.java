package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.objects.ContentWriter;

/**
 * A graphics state parameter that only an extended graphics state dictionary sets: it has no
 * operator of its own and is written by the gs operator that names the dictionary.
 */
public abstract class GStateParameter extends ContentOperator {
	/**
	 * Writes nothing: the parameter reaches the content through its gs operator.
	 */
	@Override
	public void writeTo(ContentWriter out) {
		// no operator of its own
	}
}
