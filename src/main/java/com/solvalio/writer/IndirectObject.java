/*
 * A PdfRef whose dereference returns the reference itself and which always reports itself as
 * cached.
 */
package com.solvalio.writer;

import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.parser.XrefParser;

public class IndirectObject extends PdfRef {

	public IndirectObject(XrefParser xrefParser, int objNum, int genNum) {
		super(xrefParser, objNum, genNum);
	}

	@Override
	public PdfObject dereference() {
		return this;
	}

	@Override
	public boolean isCached() {
		return true;
	}

}
