/*
 * Models the PDF null value, writing the bare keyword null through either output path and
 * comparing equal to every other NullObject.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.security.CryptContext;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.xml.RenderState;

import java.io.IOException;

/**
 * A PDF null value.
 */
public class NullObject extends PdfObject {
	//@inheritDoc
	public void writeTo(PdfOutputStream output, CryptContext cryptContext, int objectNumber, int generation)	throws IOException, PDFException {
		output.writeString("null"); //$NON-NLS-1$
	}
	
	public void write(PdfWriter output) {
		output.writeString("null"); //$NON-NLS-1$
	}
	
	//@inheritDoc
	public boolean isEqualTo(PdfObject o) {
		// Equality is by type alone, so distinct instances match.
		return o instanceof NullObject;
	}

	@Override
	public RenderState toTreeNode(String nodeLabel) throws PDFException {
		// No tree node is produced for a null value.
		return null;
	}
}
