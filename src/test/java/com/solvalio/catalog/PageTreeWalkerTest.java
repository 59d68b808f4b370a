/*
 * Builds a page tree by hand in a PdfWriter's object table, then drives PageTreeWalker's add,
 * insert and remove calls against it. Results are read back three ways: page order through a
 * depth-first walkPages visit, the Count kept on each Pages node, and the Parent and Rotate
 * entries on single pages. The helper page makes labelled page dictionaries, and order turns a
 * tree into a string such as "[a, b, c]", so a whole tree can be checked with one assertEquals.
 */
package com.solvalio.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.writer.PdfWriter;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Adding, inserting and removing page nodes keeps the order, the parents and the counts right.
 */
public class PageTreeWalkerTest {
	/**
	 * Each page carries a Name byte string only so that order can tell the pages apart.
	 */
	static PdfDictionary page(String name) {
		PdfDictionary page = new PdfDictionary();
		page.put("Type", new PdfName("Page"));
		page.put("Name", new PdfByteString(name));
		return page;
	}

	/**
	 * Collects the Name of every page in the order walkPages visits them; List.toString gives the
	 * "[a, b]" form the asserts compare with.
	 */
	static String order(PdfDictionary root) throws PDFException {
		final List<String> names = new ArrayList<String>();
		PageTreeWalker.walkPages(root, new PageTreeWalker.PageVisitor() {
			public void visitPage(PdfDictionary page) throws PDFException {
				names.add(page.getResolved("Name").asString());
			}
		});
		return names.toString();
	}

	@Test
	public void pagesAreAddedInsertedAndRemoved() throws Exception {
		PdfWriter xref = new PdfWriter(new PdfArray());
		PdfDictionary root = new PdfDictionary();
		root.put("Type", new PdfName("Pages"));
		root.put("Kids", new PdfArray());
		// Registering root gives it the reference that middle takes as its Parent further down.
		xref.addObject(root);
		// a nested node holding the second and third page
		PdfDictionary middle = new PdfDictionary();
		middle.put("Type", new PdfName("Pages"));
		middle.put("Kids", new PdfArray());
		PageTreeWalker.addPageNode(xref, root, page("a"), 0);
		((PdfArray) root.getResolved("Kids")).add(xref.addObject(middle));
		// middle was put into Kids directly, not through addPageNode, so its Parent link has to be
		// set by hand.
		middle.put("Parent", root.getRef());
		PageTreeWalker.addPageNode(xref, middle, page("b"), 0);
		// The last argument becomes the page's Rotate, read back below at page index 2 through
		// getPageObject.
		PageTreeWalker.addPageNode(xref, middle, page("c"), 90);
		assertEquals("[a, b, c]", order(root));
		assertEquals(3, root.getResolved("Count").intValue());
		assertEquals(90, ((PdfDictionary) PageTreeWalker.getPageObject(root, 2).resolve()).getResolved("Rotate").intValue());

		PdfDictionary d = page("d");
		// Index 2 counts pages, not kids: after a and b, page d lands inside middle ahead of c, so
		// middle's Count goes from 2 to 3 and root's from 3 to 4.
		PageTreeWalker.insertPageNode(xref, root, d, 2, 0);
		assertEquals("[a, b, d, c]", order(root));
		assertSame(middle, d.getResolved("Parent"));
		assertSame(root, PageTreeWalker.getRootNode(d));
		assertEquals(3, middle.getResolved("Count").intValue());
		assertEquals(4, root.getResolved("Count").intValue());

		// Index 9 is past the last of the four pages, and e ends up appended at the end; removing
		// a at index 0 then brings root back from 5 to 4.
		PageTreeWalker.insertPageNode(xref, root, page("e"), 9, 0);
		PageTreeWalker.removePageNode(root, 0);
		assertEquals("[b, d, c, e]", order(root));
		assertEquals(4, root.getResolved("Count").intValue());
	}

	@Test
	public void rotationInheritedFromTheNewParentIsOverridden() throws Exception {
		PdfWriter xref = new PdfWriter(new PdfArray());
		PdfDictionary root = new PdfDictionary();
		root.put("Kids", new PdfArray());
		root.put("Rotate", new PdfInteger(90));
		xref.addObject(root);
		PdfDictionary p = page("p");
		PageTreeWalker.addPageNode(xref, root, p, 0);
		// root's Rotate of 90 would be inherited, so a page added with rotation 0 has to get an
		// explicit Rotate 0 of its own.
		assertEquals(0, p.getResolved("Rotate").intValue());
	}
}
