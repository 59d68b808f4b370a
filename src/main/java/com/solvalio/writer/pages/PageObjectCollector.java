/*
 * Runs in two passes over the pages. The first pass walks every page, so each reached object knows
 * all the pages that use it. Only then does the second pass sort, because whether an object is
 * private depends on pages not yet walked. The catalog and trailer walks must run before this,
 * since their OPEN, OUTLINES, ROOT and OTHER flags decide which objects are left out or sent to
 * the end.
 */
package com.solvalio.writer.pages;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.writer.model.LayoutObject;
import com.solvalio.writer.model.ObjectFactory;
import com.solvalio.writer.model.PageObject;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Walks each page (not its Parent, and its thumbnail as a document-level object) and sorts what
 * it reaches as ISO 32000-1 annex F does: objects of the catalog and the objects needed to open
 * the document are left out; an object only the first page uses is its own, one the first page
 * and others use is shared in the first page section (body); an object only one other page uses
 * is that page's own, unless a document-level entry reaches it too; one that several other pages
 * use is a shared object (fixed); the rest go to the end of the file.
 */
public class PageObjectCollector {
	private List<PageObject> pages;
	/**
	 * The index, within pages, of the page placed first in the file.
	 */
	private int firstPage;
	private ObjectFactory factory;

	public PageObjectCollector(List<PageObject> pages, int firstPage, ObjectFactory factory) {
		this.pages = pages;
		this.firstPage = firstPage;
		this.factory = factory;
	}

	public PageObjectResult collect() throws PDFException {
		List<PageGroup> groups = new ArrayList<PageGroup>();
		List<List<LayoutObject>> reached = new ArrayList<List<LayoutObject>>();
		for (int i = 0; i < pages.size(); i++) {
			PageGroup group = new PageGroup(pages.get(i));
			groups.add(group);
			PdfDictionary dict = (PdfDictionary) pages.get(i).getContent().getObject();
			List<PdfObject> values = new ArrayList<PdfObject>();
			for (Enumeration<String> keys = dict.keys(); keys.hasMoreElements();) {
				String key = keys.nextElement();
				// The thumbnail is walked as OTHER with no page, so its objects go to the end and
				// are never private to a page that also reaches them.
				if ("Thumb".equals(key))
					group.getOtherObjects().addAll(factory.collect(dict.getDirect(key), LayoutObject.OTHER, -1));
				else if (!"Parent".equals(key))
					values.add(dict.getDirect(key));
			}
			// users 0 with page i records only the page index. A page reached from another page is
			// not entered, since collect stops at pages.
			reached.add(factory.collect(values, 0, i));
		}

		Set<LayoutObject> body = new LinkedHashSet<LayoutObject>();
		Set<LayoutObject> fixed = new LinkedHashSet<LayoutObject>();
		for (int i = 0; i < pages.size(); i++) {
			PageGroup group = groups.get(i);
			for (LayoutObject o : reached.get(i)) {
				if (o.isUsedBy(LayoutObject.ROOT | LayoutObject.OPEN | LayoutObject.OUTLINES))
					continue;
				BitSet users = o.getPages();
				// Own means exactly one page uses the object and no document-level entry does. For
				// example, pages {3} with no OTHER flag makes it private to page 3.
				boolean own = users.cardinality() == 1 && !o.isUsedBy(LayoutObject.OTHER);
				// Any object the first page uses goes with the first page. So when page 0 is
				// first, an object that pages 0 and 4 share lands in body, not fixed.
				if (users.get(firstPage)) {
					if (own)
						group.getPrivateObjects().add(o);
					else {
						// A set, because an object shared by several pages must appear once in
						// body, though it appears in each of those groups' shared lists.
						body.add(o);
						group.getSharedObjects().add(o);
					}
				} else if (own) {
					group.getPrivateObjects().add(o);
				} else if (users.cardinality() > 1) {
					fixed.add(o);
					group.getSharedObjects().add(o);
				} else {
					// Reached only for an object that one non-first page uses and that also
					// carries OTHER, such as one also reached from Info; it goes to the end.
					group.getOtherObjects().add(o);
				}
			}
		}
		return new PageObjectResult(groups, new ArrayList<LayoutObject>(fixed), new ArrayList<LayoutObject>(body));
	}
}
