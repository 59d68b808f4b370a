/*
 * Reuses the generic filter pipeline and only pins the sample depth, so rows from
 * GenericImageSource.openSource are read at 1 bit per pixel.
 */
package com.solvalio.render.image;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfStream;

/**
 * A CCITT fax (group 3 or 4) image. The CCITTFaxDecode filter of the stream yields 1-bit gray
 * rows, whatever BitsPerComponent claims.
 */
public class CcittImageSource extends GenericImageSource {

	public CcittImageSource(PdfStream stream, FontLoader context, PdfResources resources) throws PDFException {
		super(stream, context, resources);
		// Must follow super, which may have set a different depth.
		bitsPerComponent = 1;
	}
}
