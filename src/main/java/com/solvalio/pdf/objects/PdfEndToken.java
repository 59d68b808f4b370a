/*
 * A marker value that writes nothing in either output form, drops out of trees, and compares equal
 * to any other marker.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.pdf.security.CryptContext;
import com.solvalio.xml.RenderState;

import java.io.IOException;

public class PdfEndToken extends PdfObject {

	/**
	 * Public and writable; getValue reads the same field.
	 */
	public boolean value;	
	
	/**
	 * The value is also reachable as a public, writable field.
	 */
	public PdfEndToken(boolean value) {
		this.value = value; 
	}

	@Override
	public void writeTo(PdfOutputStream os, CryptContext cryptContext,
			int objectNumber, int generation) throws IOException, PDFException {

	}
	
	public boolean getValue() {
		return value;
	}
	
	@Override
	public boolean isEqualTo(PdfObject pdfObject){
		// Any other PdfEndToken is equal, whatever its value.
		return pdfObject instanceof PdfEndToken;
	}

	@Override
	public RenderState toTreeNode(String key) throws PDFException {
		// Returns null, so an array that holds this value leaves it out of its tree.
		return null;
	}
	@Override
	public void write(PdfWriter geo) throws PDFException {

	}
}
