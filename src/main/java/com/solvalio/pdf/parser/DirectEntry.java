/*
 * Behaves exactly as ValueEntry; only the type tells the two apart.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.objects.PdfObject;

/**
 * An entry whose object was read once and is now held in memory, as after pruning.
 */
public class DirectEntry extends ValueEntry {
	public DirectEntry(PdfObject value) {
		super(value);
	}
}
