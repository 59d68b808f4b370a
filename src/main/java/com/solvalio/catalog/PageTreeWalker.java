/*
 * Reads and edits a PDF page tree: dictionaries linked downward by Kids arrays and upward by
 * Parent entries. Walker instances form a chain from a Pages node to the root, so a page can
 * resolve the attributes it inherits; the static methods work on the dictionaries directly.
 * walkPages fixes the page order, and findSlot counts pages in that order to turn an index into a
 * parent, that parent's Kids and a position. The insert, add and remove methods edit that Kids
 * array, then updateCounts recomputes Count up the Parent chain. walkPages, findSlot and the
 * Parent climbs in getRootNode and updateCounts record the nodes they meet by identity, so a loop
 * ends the walk.
 */
package com.solvalio.catalog;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.parser.XrefParser;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Walks and edits the page tree. A walker instance stands for one Pages node and is chained to the
 * walker of its parent node, so that a page can look up the attributes it inherits (Resources,
 * MediaBox, CropBox, Rotate). A walker made with no node inherits nothing.
 */
public class PageTreeWalker {
	/**
	 * The Pages node this walker stands for; it is null for the no-argument walker, which
	 * getInherited passes over.
	 */
	private PdfDictionary node;
	/**
	 * The walker of the parent node, null at the top of the chain; isOnPath and getInherited
	 * follow it upward.
	 */
	private PageTreeWalker parent;

	/**
	 * A walker with no node and no parent, the end of any chain.
	 */
	public PageTreeWalker() {
	}

	public PageTreeWalker(PdfDictionary node, PageTreeWalker parent, FontLoader fontLoader) {
		this.node = node;
		this.parent = parent;
	}

	/**
	 * Whether a node is this walker's Pages node or one of its ancestors (a loop in the tree).
	 */
	public boolean isOnPath(PdfDictionary pages) {
		// Compares by identity along the chain, starting with this walker's own node, so equal but
		// distinct dictionaries do not match.
		for (PageTreeWalker w = this; w != null; w = w.parent) {
			if (w.node == pages)
				return true;
		}
		return false;
	}

	/**
	 * The value of an inheritable attribute from this Pages node or the nearest ancestor that has
	 * it, or null.
	 */
	public PdfObject getInherited(String key) throws PDFException {
		// The nearest node wins, so a Rotate here hides one on the root; walkers with no node are
		// skipped, not treated as the end of the chain.
		for (PageTreeWalker w = this; w != null; w = w.parent) {
			if (w.node != null) {
				PdfObject value = w.node.getResolved(key);
				if (value != null)
					return value;
			}
		}
		return null;
	}

	/**
	 * Visits the pages of a page tree.
	 */
	public interface PageVisitor {
		/**
		 * Called once per page; an exception thrown here stops the walk and reaches the caller of
		 * walkPages.
		 */
		public void visitPage(PdfDictionary page) throws PDFException;
	}

	/**
	 * Visits every page under the node, in document order. A node with a Kids array is an
	 * intermediate node; anything else is a page. Nodes met twice are visited once.
	 */
	public static void walkPages(PdfDictionary pages, PageVisitor visitor) throws PDFException {
		// The set compares by identity, so two distinct dictionaries with equal contents are both
		// visited.
		walkPages(pages, visitor, Collections.newSetFromMap(new IdentityHashMap<PdfDictionary, Boolean>()));
	}

	private static void walkPages(PdfDictionary node, PageVisitor visitor, Set<PdfDictionary> visited) throws PDFException {
		// The node is added before its Kids are read, so a node reached a second time, through a
		// shared kid or a loop, is skipped together with its whole subtree.
		if (node == null || !visited.add(node))
			return;
		PdfArray kids = getKids(node);
		// Any dictionary without a Kids array counts as a page, whatever its Type says.
		if (kids == null) {
			visitor.visitPage(node);
			return;
		}
		for (int i = 0; i < kids.size(); i++) {
			PdfObject kid = kids.getResolved(i);
			// Entries that do not resolve to a dictionary are skipped and take no place in the
			// order.
			if (kid instanceof PdfDictionary)
				walkPages((PdfDictionary) kid, visitor, visited);
		}
	}

	/**
	 * The root of the page tree the page belongs to: the last node of its Parent chain, or the
	 * page itself when it has no parent.
	 */
	public static PdfDictionary getRootNode(PdfDictionary page) throws PDFException {
		Set<PdfDictionary> visited = Collections.newSetFromMap(new IdentityHashMap<PdfDictionary, Boolean>());
		PdfDictionary node = page;
		// Stops at a node met before, so a Parent loop returns the first repeated node instead of
		// failing: page, A, B, A returns A.
		while (visited.add(node)) {
			PdfObject parent = node.getResolved("Parent");
			// A missing Parent, or one that is not a dictionary, marks the top.
			if (!(parent instanceof PdfDictionary))
				break;
			node = (PdfDictionary) parent;
		}
		return node;
	}

	/**
	 * The dictionary when it is a page (Type Page), otherwise null.
	 */
	public static PdfDictionary findPage(PdfDictionary dict) throws PDFException {
		// A node with Kids is never a page; a missing Type is accepted as well as Type Page.
		if (dict != null && getKids(dict) == null) {
			PdfObject type = dict.getResolved("Type");
			if (type == null || type.equalsName("Page"))
				return dict;
		}
		return null;
	}

	/**
	 * The entry (normally the reference) under which the page with the given index is listed in
	 * its parent's Kids, or null when there is no such page.
	 */
	public static PdfObject getPageObject(PdfDictionary pages, int index) throws PDFException {
		// Uses findSlot's counting, so a negative index or a root without Kids also gives null.
		Slot slot = findSlot(pages, index);
		return slot == null ? null : slot.kids.get(slot.index);
	}

	/**
	 * Appends the page at the end of the tree, as the last kid of the root.
	 */
	public static void addPageNode(XrefParser xref, PdfDictionary root, PdfDictionary page, int rotation) throws PDFException {
		PdfArray kids = getKids(root);
		// A root without Kids gets a new direct array, which turns it from a page into an
		// intermediate node for walkPages.
		if (kids == null) {
			kids = new PdfArray();
			root.put("Kids", kids);
		}
		// Inserting at kids.size() places the page after every current kid, so it gets the last
		// index.
		linkPage(xref, root, kids, kids.size(), page, rotation);
	}

	/**
	 * Inserts the page so that it gets the given index. An index at or past the page count appends.
	 */
	public static void insertPageNode(XrefParser xref, PdfDictionary root, PdfDictionary page, int index, int rotation) throws PDFException {
		// A negative index skips the search and appends, as does an index that findSlot cannot
		// place.
		Slot slot = index < 0 ? null : findSlot(root, index);
		if (slot == null) {
			addPageNode(xref, root, page, rotation);
			return;
		}
		// The page goes into the same Kids array just before the page that now holds the index,
		// and that page moves down one: root Kids [p0, p1] with index 1 becomes [p0, new, p1].
		linkPage(xref, slot.parent, slot.kids, slot.index, page, rotation);
	}

	/**
	 * Takes the page with the given index out of the tree. Intermediate nodes left without kids are
	 * removed as well, and the counts of the nodes above are updated.
	 */
	public static void removePageNode(PdfDictionary root, int index) throws PDFException {
		// An index outside the tree leaves everything unchanged.
		Slot slot = findSlot(root, index);
		if (slot == null)
			return;
		slot.kids.remove2(slot.index);
		PdfDictionary node = slot.parent;
		// Climbs while the node just emptied is not the root and has a dictionary Parent; the root
		// stays even when it has no kids left.
		while (node != root && getKids(node).size() == 0 && node.getResolved("Parent") instanceof PdfDictionary) {
			PdfDictionary up = (PdfDictionary) node.getResolved("Parent");
			PdfArray upKids = getKids(up);
			for (int i = 0; i < upKids.size(); i++) {
				// Finds the empty node in its parent's Kids by identity of the resolved entry and
				// removes only its first listing.
				if (upKids.getResolved(i) == node) {
					upKids.remove2(i);
					break;
				}
			}
			node = up;
		}
		// Recounting starts at the lowest node still in the tree, and from there it covers every
		// ancestor whose Count changed.
		updateCounts(node);
	}

	private static void linkPage(XrefParser xref, PdfDictionary parent, PdfArray kids, int at, PdfDictionary page,
			int rotation) throws PDFException {
		// a page copied from another document is still held by a placeholder of no document
		PdfRef pageRef = xref.register(page);
		PdfRef parentRef = parent.getRef();
		// A parent that is not yet an indirect object is added to the table, because the page's
		// Parent entry has to be a reference.
		if (parentRef == null)
			parentRef = xref.addObject(parent);

		// The kid is inserted before the recount at the end, so updateCounts already sees it.
		kids.insert(pageRef, at);
		page.put("Parent", parentRef);

		// A page keeps its own rotation; the new ancestors must not change it.
		if (page.getResolved("Rotate") == null) {
			PdfObject inherited = getInheritedRotation(parent);
			int inheritedRotation = inherited == null ? 0 : inherited.intValue();
			if (inheritedRotation != rotation)
				page.put("Rotate", new PdfInteger(rotation));
		}
		updateCounts(parent);
	}

	/**
	 * Unlike getInherited, this follows the dictionaries' Parent entries rather than a walker
	 * chain, starting at the page's new parent itself.
	 */
	private static PdfObject getInheritedRotation(PdfDictionary from) throws PDFException {
		Set<PdfDictionary> visited = Collections.newSetFromMap(new IdentityHashMap<PdfDictionary, Boolean>());
		for (PdfDictionary n = from; n != null && visited.add(n);) {
			PdfObject value = n.getResolved("Rotate");
			if (value != null)
				return value;
			PdfObject up = n.getResolved("Parent");
			n = up instanceof PdfDictionary ? (PdfDictionary) up : null;
		}
		return null;
	}

	/**
	 * Sets Count on the node and each node above it to the number of pages below it.
	 */
	private static void updateCounts(PdfDictionary node) throws PDFException {
		Set<PdfDictionary> visited = Collections.newSetFromMap(new IdentityHashMap<PdfDictionary, Boolean>());
		// Each level is recounted over its whole subtree instead of adjusted by one, so a wrong
		// Count left earlier is corrected as well.
		while (node != null && visited.add(node)) {
			node.put("Count", new PdfInteger(countPages(node)));
			PdfObject up = node.getResolved("Parent");
			node = up instanceof PdfDictionary ? (PdfDictionary) up : null;
		}
	}

	private static int countPages(PdfDictionary node) throws PDFException {
		return countPages(node, Collections.newSetFromMap(new IdentityHashMap<PdfDictionary, Boolean>()));
	}

	private static int countPages(PdfDictionary node, Set<PdfDictionary> visited) throws PDFException {
		// A one-element array serves as a counter that the anonymous visitor can change.
		final int[] count = new int[1];
		walkPages(node, new PageVisitor() {
			@Override
			public void visitPage(PdfDictionary page) {
				count[0]++;
			}
		}, visited);
		return count[0];
	}

	private static PdfArray getKids(PdfDictionary node) throws PDFException {
		PdfObject kids = node.getResolved("Kids");
		// A Kids entry that is not an array is treated as missing, so the node counts as a page.
		return kids instanceof PdfArray ? (PdfArray) kids : null;
	}

	/**
	 * Where the page with the given index is listed: its parent node, that node's Kids and the
	 * position in it.
	 */
	private static class Slot {
		/**
		 * The node whose Kids lists the page.
		 */
		PdfDictionary parent;
		PdfArray kids;
		/**
		 * The position within kids, not the page's index over the whole tree.
		 */
		int index;
	}

	private static Slot findSlot(PdfDictionary node, int index) throws PDFException {
		return findSlot(node, index, Collections.newSetFromMap(new IdentityHashMap<PdfDictionary, Boolean>()));
	}

	private static Slot findSlot(PdfDictionary node, int index, Set<PdfDictionary> visited) throws PDFException {
		PdfArray kids = getKids(node);
		// Gives null for a node without Kids, for a negative index and for a node met before.
		if (kids == null || index < 0 || !visited.add(node))
			return null;
		for (int i = 0; i < kids.size(); i++) {
			PdfObject kid = kids.getResolved(i);
			if (!(kid instanceof PdfDictionary))
				continue;
			// A kid without Kids takes one index, as in walkPages, whatever its Type.
			if (getKids((PdfDictionary) kid) == null) {
				if (index == 0) {
					Slot slot = new Slot();
					slot.parent = node;
					slot.kids = kids;
					slot.index = i;
					return slot;
				}
				index--;
			} else {
				// Nodes met before are left out of the count, as walkPages leaves them out of the list.
				Set<PdfDictionary> seen = Collections.newSetFromMap(new IdentityHashMap<PdfDictionary, Boolean>());
				seen.addAll(visited);
				int count = countPages((PdfDictionary) kid, seen);
				// For root Kids [p0, N, p3], with N holding p1 and p2, index 2 drops to 1 at p0; N
				// counts 2 and 1 < 2, so the search enters N and stops at p2, position 1.
				if (index < count)
					return findSlot((PdfDictionary) kid, index, visited);
				// Only a subtree that is passed over marks its nodes as met, so a later sibling
				// sharing them does not count them again.
				visited.addAll(seen);
				index -= count;
			}
		}
		// Reached when the index is at or past the number of pages found; callers take the null as
		// append or as no change.
		return null;
	}
}
