package com.solvalio.document.sign;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.source.PDFContent;

/**
 * The signature dictionary of a signature that is being made; it signs the saved bytes.
 */
public class SignatureHandler extends PdfDictionary {

	/**
	 * Signs the document content written from the given offset on, in the given format.
	 */
	public void sign(long offset, PDFContent content, int format) throws PDFException {
		throw new UnsupportedOperationException("Signing comes with issue 9");
	}
}
