/*
 * Wraps the document catalog as a layout object and, through its inner Structure, sorts the
 * objects reached from the catalog entries into three lists: those needed to open the file, the
 * outline objects, and the rest. The first call of any Structure getter runs collect once. collect
 * walks every entry through the factory, so each reached object records its users (OPEN, OUTLINES,
 * OTHER), and later calls return the same lists. The catalog marks itself ROOT when it is made,
 * and that flag later keeps it out of the head list and out of the page sorting.
 */
package com.solvalio.writer.model;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.DirectValue;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The document catalog; its structure sorts the objects reached from its entries.
 */
public class CatalogObject extends LayoutObject {
	/** The catalog entries a viewer needs to open the document (ISO 32000 annex F). */
	private static final List<String> OPEN_KEYS = Arrays.asList("ViewerPreferences", "PageMode", "Threads", "OpenAction", "AcroForm");

	/**
	 * Made together with the catalog, so one Structure and its cached lists serve the whole write.
	 */
	private Structure structure = new Structure();

	public CatalogObject(int number, DirectValue copy, ObjectFactory factory) {
		super(number, new RemappableContent(copy), factory);
		// ROOT with page -1 adds no page index. The flag is what the head filter and the page
		// sorting test to leave the catalog itself out.
		addUser(ROOT, -1);
	}

	public Structure getStructure() {
		return structure;
	}

	/**
	 * The objects of the catalog entries: those needed at opening go to the head of the file,
	 * the outline objects to the first page or the end, the rest to the end. All are walked on
	 * the first call, so their users are known before the pages are sorted.
	 */
	public class Structure {
		private List<LayoutObject> head;
		private List<LayoutObject> outlines;
		private List<LayoutObject> remaining;

		/**
		 * head doubles as the done flag, so the walk runs once. If collect throws partway, head
		 * stays null and the next call walks again from the start.
		 */
		private void collect(ObjectFactory factory) throws PDFException {
			if (head != null)
				return;
			PdfDictionary catalog = (PdfDictionary) getContent().getObject();
			// Outlines are walked before the other entries, so their objects already carry
			// OUTLINES when the head filter below runs.
			outlines = factory.collect(catalog.getRaw("Outlines"), OUTLINES, -1);
			remaining = new ArrayList<LayoutObject>();
			List<LayoutObject> open = new ArrayList<LayoutObject>();
			for (Enumeration<String> keys = catalog.keys(); keys.hasMoreElements();) {
				String key = keys.nextElement();
				// Each open entry is walked on its own, so an object reached by two of them is
				// listed twice; the LinkedHashSet below drops the duplicates and keeps the first
				// order.
				if (OPEN_KEYS.contains(key))
					open.addAll(factory.collect(catalog.getRaw(key), OPEN, -1));
				else if (!"Outlines".equals(key))
					remaining.addAll(factory.collect(catalog.getRaw(key), OTHER, -1));
			}
			// outline objects stay with the outlines
			Set<LayoutObject> heads = new LinkedHashSet<LayoutObject>();
			// An object that an open entry reaches but that the outlines or the catalog also use
			// is left out of the head. For example, an OpenAction target inside the outline tree
			// stays only in the outlines list.
			for (LayoutObject o : open)
				if (!o.isUsedBy(OUTLINES | ROOT))
					heads.add(o);
			head = new ArrayList<LayoutObject>(heads);
		}

		public List<LayoutObject> getHeadObjects(ObjectFactory factory) throws PDFException {
			collect(factory);
			return head;
		}

		public List<LayoutObject> getRemainingObjects(ObjectFactory factory) throws PDFException {
			collect(factory);
			return remaining;
		}

		public List<LayoutObject> getFirstPageObjects(ObjectFactory factory) throws PDFException {
			collect(factory);
			return outlines;
		}

		/**
		 * The outlines go with the first page when the document opens with them shown.
		 */
		public boolean isForFirstPage() throws PDFException {
			PdfObject mode = ((PdfDictionary) getContent().getObject()).getResolved("PageMode");
			return mode != null && mode.isName("UseOutlines");
		}
	}
}
