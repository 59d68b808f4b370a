/*
 * Makes a page's copy self-contained. After copying the page, it climbs the Parent chain and fills
 * in each inherited attribute the page lacks from the nearest node that has it. Nearer nodes are
 * visited first, so a Rotate on the direct parent wins over one on the root.
 */
package com.solvalio.writer.model;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.DirectValue;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;

/**
 * A page. Its copy holds the attributes it inherits from the page tree, as a linearized file
 * has no inherited page attributes.
 */
public class PageObject extends LayoutObject {

	public PageObject(int number, PdfDictionary page, ObjectFactory factory) throws PDFException {
		super(number, new RemappableContent(ObjectFactory.copy(page)), factory);
		PdfDictionary copy = (PdfDictionary) getContent().getObject();
		PdfObject parent = page.getResolved("Parent");
		// the depth limit guards against a loop in the tree
		for (int depth = 0; depth < 64 && parent instanceof PdfDictionary; depth++) {
			PdfDictionary node = (PdfDictionary) parent;
			for (int i = 0; i < ObjectFactory.INHERITED.length; i++) {
				String key = ObjectFactory.INHERITED[i];
				PdfObject value = node.getDirect(key);
				// A key the page already has, or that a nearer node already supplied, is not
				// overwritten. A reference is kept as a reference and remapped later; a direct
				// value is copied.
				if (copy.getDirect(key) == null && value != null)
					copy.put(key, value instanceof DirectValue ? ((DirectValue) value).copyDeep() : value);
			}
			parent = node.getResolved("Parent");
		}
	}
}
