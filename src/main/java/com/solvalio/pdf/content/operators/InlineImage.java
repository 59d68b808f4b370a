/*
 * An inline image operator that writes its dictionary and raw bytes between BI, ID and EI, and
 * paints the decoded image when run. The keys are written sorted, so the output does not depend on
 * the dictionary's own order, and each value is written through getRaw.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.InlineImageData;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.util.Diagnostics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * BI ... ID ... EI: an image written in the content.
 */
public class InlineImage extends PaintObject {
	private InlineImageData data;
	private boolean stencil;

	/**
	 * @param stencil
	 *            true for an image mask
	 * @param filter
	 *            the image's filter name, or null
	 * @param name
	 *            unused: an inline image has no resource name
	 */
	public InlineImage(InlineImageData data, boolean stencil, String filter, String name) {
		this.data = data;
		this.stencil = stencil;
	}

	public InlineImageData getData() {
		return data;
	}

	@Override
	public void writeTo(ContentWriter out) throws PDFException {
		out.writeOperator("BI");
		PdfDictionary d = data.getDictionary();
		List<String> keys = new ArrayList<String>();
		// The keys are collected into a list first because an Enumeration cannot be sorted.
		for (Enumeration<String> e = d.keys(); e.hasMoreElements();)
			keys.add(e.nextElement());
		// a fixed order, so that the same image is always written the same way
		Collections.sort(keys);
		for (String key : keys) {
			out.writeName(key);
			out.writeObject(d.getRaw(key));
		}
		out.writeOperator("");
		// ID is written as a string rather than as an operator, so exactly one space follows it
		// before the binary data.
		out.writeString("ID ");
		out.write(data.getData());
		// The newline separates the binary data from EI, so the last data byte does not run into
		// the keyword.
		out.writeByte('\n');
		out.writeOperator("EI");
	}

	@Override
	public void paint(RenderContext ctx) {
		try {
			// An image that decodes to null is skipped, and a decoding failure is logged with
			// nothing drawn, so painting goes on with the next operator.
			if (data.getImage() != null)
				ctx.drawImage(data.getImage());
		} catch (PDFException e) {
			Diagnostics.log(e);
		}
	}
}
