/*
 * Builds a Swing tree that mirrors a PDF outline and applies edits to both. The constructor reads
 * an item's Dest and A into actions, then creates children recursively by following First and then
 * Next; one identity set shared by the whole tree stops loops. addChild and merge append items to
 * the PDF chain, fix First, Last, Prev, Next and Count, and add matching tree nodes. removePage
 * clears references to a deleted page throughout the tree. The root, built with no parent, holds
 * the catalog that addChild needs to build action dictionaries.
 */
package com.solvalio.core.outline.nodes;

import com.solvalio.catalog.NamedDestinations;
import com.solvalio.common.gui.tree.FilterTreeNode;
import com.solvalio.document.Page;
import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.ActionUtil;
import com.solvalio.pdf.actions.GoToAction;
import com.solvalio.pdf.actions.JavaScriptAction;
import com.solvalio.pdf.font.cache.LayerManager;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.parser.XrefParser;

import java.util.Collections;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * A node of the document outline: the Outlines dictionary (the root) or one outline item. The
 * children are read from the First/Next chain, the actions from Dest and A.
 */
public class BookmarkNode extends FilterTreeNode implements Bookmark {
	/**
	 * The Outlines dictionary or item this node reads and edits.
	 */
	private PdfDictionary dictionary;
	/**
	 * The destination comes first, then the A actions; getActions hands out this same list.
	 */
	private Vector<Action> actions = new Vector<Action>();
	/**
	 * Only the root is given a catalog; addChild reads it from the root, whichever node it is
	 * called on.
	 */
	private PdfDictionary catalog;
	// The items read so far in the whole tree, so that an item that links back is read once.
	private Set<PdfDictionary> seen;

	/**
	 * @param parent the parent node, null for the root
	 * @param item the Outlines dictionary or the outline item
	 * @param catalog the document catalog
	 * @param dests resolves the destinations
	 * @param layers resolves the layers of SetOCGState actions
	 * @param streaming how the document is parsed; the tree is read the same way either way
	 */
	public BookmarkNode(BookmarkNode parent, PdfDictionary item, PdfDictionary catalog, NamedDestinations dests,
			LayerManager layers, boolean streaming) throws PDFException {
		this.dictionary = item;
		this.catalog = catalog;
		// The root is the Outlines dictionary, so only items read Dest and A.
		if (parent != null)
			readActions(dests, layers);
		// Children share the root's set, so an item listed under two parents, or twice in one
		// chain, gets a node only the first time.
		seen = parent != null ? parent.seen : Collections.newSetFromMap(new IdentityHashMap<PdfDictionary, Boolean>());
		// Each child reads its own children before the next sibling is taken, so the tree is built
		// depth first.
		readChildren(item, dests, layers, seen);
	}

	private void readActions(NamedDestinations dests, LayerManager layers) throws PDFException {
		actions.clear();
		PdfObject dest = dictionary.getResolved("Dest");
		if (dest != null)
			actions.add(ActionUtil.createDestination(dest, dests));
		PdfObject a = dictionary.getResolved("A");
		if (a instanceof PdfDictionary)
			ActionUtil.collectActions((PdfDictionary) a, actions, dests, layers);
	}

	private void readChildren(PdfDictionary item, NamedDestinations dests, LayerManager layers, Set<PdfDictionary> seen)
			throws PDFException {
		PdfObject child = item.getResolved("First");
		// The chain ends at a missing or non-dictionary entry, or at an item already met, which
		// ends a Next loop.
		while (child instanceof PdfDictionary && seen.add((PdfDictionary) child)) {
			add(new BookmarkNode(this, (PdfDictionary) child, null, dests, layers, false));
			child = ((PdfDictionary) child).getResolved("Next");
		}
	}

	public PdfDictionary getDictionary() {
		return dictionary;
	}

	public String getTitle() {
		PdfObject title = null;
		try {
			title = dictionary.getResolved("Title");
		} catch (PDFException x) {
			// no title
		}
		// A read error, or a Title that is not a string, gives null.
		return title instanceof PdfByteString ? ((PdfByteString) title).getText() : null;
	}

	public List<Bookmark> getChildren() {
		// A new list on each call, so changing it leaves the tree alone.
		List<Bookmark> list = new Vector<Bookmark>();
		for (int i = 0; i < getChildCount(); i++)
			list.add((Bookmark) getChildAt(i));
		return list;
	}

	public List<Action> getActions() {
		return actions;
	}

	/**
	 * Appends an open outline item, as an indirect object, to this node's items; the Count of this
	 * node and of its open ancestors grows by one.
	 */
	public Bookmark addChild(String title, Action action) throws PDFException {
		PdfDictionary item = new PdfDictionary();
		item.put("Title", new PdfByteString(title));
		// Parent is this node's reference, which is null when this dictionary is not an indirect
		// object.
		item.put("Parent", dictionary.getRef());
		if (action != null)
			item.put("A", ActionUtil.createActionDict(action, (PdfDictionary) ((BookmarkNode) getRoot()).catalog.getResolved("Pages")));
		// The item becomes an indirect object; an existing Last gets Next pointing at it and
		// becomes its Prev, otherwise it becomes First, and in both cases it is the new Last.
		PdfRef ref = dictionary.getXref().addObject(item);
		PdfObject last = dictionary.getRaw("Last");
		if (last instanceof PdfRef) {
			((PdfDictionary) last.resolve()).put("Next", ref);
			item.put("Prev", last);
		} else
			dictionary.put("First", ref);
		dictionary.put("Last", ref);
		// Count grows in magnitude: a positive Count by one and the climb goes on, a negative
		// (closed) Count by one further below zero and the climb stops there. Counts 3, -2, 5 up
		// the chain become 4, -3, 5; a missing Count is taken as 0 and becomes 1.
		for (BookmarkNode n = this; n != null; n = (BookmarkNode) n.getParent()) {
			PdfObject count = n.dictionary.getResolved("Count");
			int c = count == null ? 0 : count.intValue();
			n.dictionary.put("Count", new PdfInteger(c < 0 ? c - 1 : c + 1));
			if (c < 0)
				break;
		}
		// Built with no parent, so it reads no actions and gets its own empty seen set; the given
		// action is added directly instead.
		BookmarkNode child = new BookmarkNode(null, item, null, null, null, false);
		if (action != null)
			child.actions.add(action);
		add(child);
		return child;
	}

	/**
	 * True when one of the actions of this bookmark is a JavaScript action.
	 */
	@Override
	public boolean isMatch() {
		for (Action a : actions) {
			for (; a != null; a = a.getNext()) {
				if (a instanceof JavaScriptAction)
					return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return getTitle();
	}

	/**
	 * Appends the items of another document's outline at the end of this outline. The items are
	 * imported into this document (the root must be an indirect object); refs maps the objects
	 * already imported, so destinations point at the imported pages.
	 */
	public void merge(BookmarkNode source, Hashtable<PdfObject, PdfRef> refs, NamedDestinations dests, LayerManager layers)
			throws PDFException {
		PdfObject first = source.dictionary.getRaw("First");
		PdfObject last = source.dictionary.getRaw("Last");
		PdfRef rootRef = dictionary.getRef();
		// Nothing is merged unless the source's First and Last are references and this root is
		// indirect.
		if (!(first instanceof PdfRef) || !(last instanceof PdfRef) || rootRef == null)
			return;
		XrefParser xref = rootRef.getXref();
		// The source root is mapped to this root in refs before the items are imported.
		if (source.dictionary.getRef() != null)
			refs.put(source.dictionary.getRef(), rootRef);
		// Both imports share refs, which maps objects already imported to their new references.
		PdfRef newFirst = xref.importObject((PdfRef) first, first.resolve(), refs);
		PdfRef newLast = xref.importObject((PdfRef) last, last.resolve(), refs);

		// Our old Last, if any, is linked to the imported First in both directions; otherwise the
		// imported chain becomes the whole outline.
		PdfObject ourLast = dictionary.getRaw("Last");
		if (ourLast instanceof PdfRef) {
			((PdfDictionary) ourLast.resolve()).put("Next", newFirst);
			((PdfDictionary) newFirst.resolve()).put("Prev", ourLast);
		} else {
			dictionary.put("First", newFirst);
		}
		dictionary.put("Last", newLast);
		// Both Counts are taken as absolute values, so the root ends up positive: ours -3 and the
		// source's 5 give 8.
		int count = Math.abs(dictionary.getResolved("Count") == null ? 0 : dictionary.getResolved("Count").intValue());
		int added = Math.abs(source.dictionary.getResolved("Count") == null ? 0 : source.dictionary.getResolved("Count").intValue());
		dictionary.put("Count", new PdfInteger(count + added));

		// A local set guards this pass over the imported chain; each new child reads its own
		// subtree using the tree's shared set.
		Set<PdfDictionary> seen = Collections.newSetFromMap(new IdentityHashMap<PdfDictionary, Boolean>());
		for (PdfObject item = newFirst.resolve(); item instanceof PdfDictionary && seen.add((PdfDictionary) item);
				item = ((PdfDictionary) item).getResolved("Next"))
			add(new BookmarkNode(this, (PdfDictionary) item, null, dests, layers, false));
	}

	/**
	 * Drops the destinations and GoTo actions of the outline that lead to the page, which is being
	 * removed.
	 */
	public void removePage(PdfDictionary pageNode, Page page) throws PDFException {
		// The walk starts at the children, because the Outlines root holds no destination to drop.
		for (int i = 0; i < getChildCount(); i++)
			((BookmarkNode) getChildAt(i)).removePageFrom(pageNode, page);
	}

	private void removePageFrom(PdfDictionary pageNode, Page page) throws PDFException {
		PdfObject dest = dictionary.getResolved("Dest");
		// Only an explicit array whose first element resolves to the very same page dictionary is
		// removed; named destinations are left in place.
		if (dest instanceof PdfArray && ((PdfArray) dest).size() > 0 && ((PdfArray) dest).getResolved(0) == pageNode)
			dictionary.removeExact("Dest");
		PdfObject a = dictionary.getResolved("A");
		// The A entry and its chain are passed to ActionUtil.setNextAction together with the page
		// node.
		if (a instanceof PdfDictionary)
			ActionUtil.setNextAction(dictionary, "A", (PdfDictionary) a, pageNode);
		// The loop runs backwards so that a removal does not shift entries still to be checked;
		// pages are compared by identity.
		for (int i = actions.size() - 1; i >= 0; i--) {
			if (actions.get(i) instanceof GoToAction && ((GoToAction) actions.get(i)).getPage() == page)
				actions.remove(i);
		}
		// Recurses into every descendant, so the whole outline below the root is covered.
		for (int i = 0; i < getChildCount(); i++)
			((BookmarkNode) getChildAt(i)).removePageFrom(pageNode, page);
	}
}
