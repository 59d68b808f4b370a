package com.solvalio.pdf.security;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.support.PdfOutputStream;

import java.io.IOException;

/**
 * Dictionary that is always written out without a crypt context.
 */
public class UnsignedFieldWriter extends PdfDictionary {

	@Override
	public void writeTo(PdfOutputStream out, CryptContext crypt, int refNumber, int genNumber) throws IOException, PDFException {
		// The caller's crypt context is always replaced by null, so nothing in this dictionary is
		// written through it.
		super.writeTo(out, null, refNumber, genNumber); 
	}
}
