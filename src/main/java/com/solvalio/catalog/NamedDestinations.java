package com.solvalio.catalog;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.ActionUtil;
import com.solvalio.pdf.document.PdfPage;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.NullObject;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.NameTreeUtil;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Vector;

/**
 * Named destinations of a document, read from the catalog's /Dests dictionary
 * and the /Dests entry of its /Names tree.
 */
public class NamedDestinations {
	/** the document */
	private BaseDocument document;
	/** the /Dests dictionary */
	private PdfDictionary dests;
	/** the /Dests in the /Names tree */
	private PdfDictionary namesDests;
	private static final String destKey = "D";
	private static final String destsKey = "Dests";
	private static final String openActionKey = "OpenAction";

	/**
	 * Cache of destination names
	 */
	private Vector<String> cachedNames = null;

	/**
	 * XYZ Destination
	 */
	public static final int XYZ = 0;

	/**
	 * Fit entire page in window
	 */
	public static final int FIT = 1;

	/**
	 * Fit the page width
	 */
	public static final int FIT_H = 2;

	/**
	 * Fit the page height
	 */
	public static final int FIT_V = 3;

	/**
	 * Fit the bounding box in window
	 */
	public static final int FIT_B = 4;

	/**
	 * Fit the bounding box width
	 */
	public static final int FIT_BH = 5;

	/**
	 * Fit the bounding box height
	 */
	public static final int FIT_BV = 6;

	/**
	 * Fit the rect specified
	 */
	public static final int FIT_R = 7;

	public NamedDestinations(PdfDictionary catalog, BaseDocument document) throws PDFException {
		this.document = document;
		// Either field stays null when the catalog lacks the entry, and every method checks for
		// that.
		dests = (PdfDictionary) catalog.getDirectResolved(destsKey);
		PdfDictionary names = (PdfDictionary) catalog.getDirectResolved("Names");
		if (names != null) {
			namesDests = (PdfDictionary) names.getDirectResolved(destsKey);
		}
	}

	/**
	 * A reference is resolved through the document's page lookup, and an integer is taken as a
	 * page index. Other types, or an index outside the accepted range, give null.
	 */
	public static PdfPage resolvePage(PdfObject obj, BaseDocument doc) throws PDFException {
		if (obj instanceof PdfRef) {
			return doc.findPageByRef((PdfRef) obj);
		} else if (obj instanceof PdfInteger) {
			int pageIndex = obj.getInt();
			if (pageIndex >= 0 && pageIndex < doc.getPageCount())
				return doc.getPage(pageIndex);
		}
		return null;
	}

	private Destination findDestinationByName(String key) throws PDFException {
		if (dests != null) {
			PdfObject obj = (PdfObject) dests.getDirectResolved(key);
			if (obj != null) {
				return toDestination(obj);
			}
		}
		return null;
	}

	private Destination searchNameTree(String key, PdfDictionary node) throws PDFException {
		return searchNameTree(key, node, Collections.newSetFromMap(new IdentityHashMap<PdfDictionary, Boolean>()));
	}

	private Destination searchNameTree(String key, PdfDictionary node, Set<PdfDictionary> visited)
			throws PDFException {
		// Nodes are tracked by identity, so a name tree whose Kids loop back to an ancestor ends
		// the search instead of recursing without end.
		if (node == null || !visited.add(node))
			return null;

		PdfObject limits = (PdfObject) node.getDirectResolved("Limits");
		if (limits != null && limits instanceof PdfArray) {
			PdfArray limitsArray = (PdfArray) limits;
			if (limitsArray.size() >= 2) {
				String low = limitsArray.getResolved(0).getString();
				String high = limitsArray.getResolved(1).getString();
				// A node whose Limits rule the key out is skipped together with its kids. The
				// check only applies when Limits has at least two entries; otherwise the node is
				// searched.
				if (key.compareTo(low) < 0 || key.compareTo(high) > 0)
					return null;
			}
		}

		PdfArray names = (PdfArray) node.getDirectResolved("Names");
		if (names != null) {
			// Names holds key/value pairs, so i steps by 2. The size() - 1 bound ignores a
			// trailing key that has no value.
			for (int i = 0; i < names.size() - 1; i += 2) {
				if (names.getResolved(i).getString().equals(key))
					return toDestination(names.getResolved(i + 1));
			}
		}

		PdfArray kids = (PdfArray) node.getDirectResolved("Kids");
		if (kids != null) {
			for (int i = 0; i < kids.size(); i++) {
				Destination found = searchNameTree(key, (PdfDictionary) kids.getResolved(i), visited);
				if (found != null)
					return found;
			}
			return null;
		}

		return null;
	}

	/**
	 * Converts a PdfObject to a Destination.
	 * 
	 * @param obj
	 *            the object, can be a PdfArray 
	 *            or a PdfDictionary (if it's from an AA/A
	 *            entry in an annotation or bookmark) or a PdfByteString or
	 *            PdfName (if it's from a name tree lookup)
	 * @return the destination
	 * @throws PDFException 
	 */
	public Destination toDestination(PdfObject obj) throws PDFException {
		if (obj instanceof PdfArray) {
			PdfArray array = (PdfArray) obj;
			if (array.size() > 0) {
				PdfPage page = resolvePage(array.get(0), document);
				double[] params = parseDestParams(array);
				// A destination is only built when both the page and its parameters resolve.
				// Otherwise null is returned.
				if (page != null && params != null)
					return new Destination(page, params);
				else
					return null;
			} else {
				return null;
			}
		} else if (obj instanceof PdfDictionary) {
			// The dictionary form holds the destination array under /D.
			PdfArray array = (PdfArray) ((PdfDictionary) obj).getDirectResolved(destKey);
			if (array != null && array.size() > 0) {
				PdfPage page = resolvePage(array.get(0), document);
				double[] params = parseDestParams(array);
				if (page != null && params != null)
					return new Destination(page, params);
				else
					return null;
			} else {
				return null;
			}
		} else if (obj instanceof PdfByteString || obj instanceof PdfName) {
			// The catalog's /Dests dictionary is checked before the name tree, so a name in both
			// resolves to the /Dests entry.
			String key = obj.getString();
			Destination dest = findDestinationByName(key);
			if (dest == null && namesDests != null) {
				dest = searchNameTree(key, namesDests);
			}
			return dest;
		}
		return null;
	}

	/**
	 * Retrieves a copy of all the destination names that are used in the
	 * document.
	 * @throws PDFException 
	 */
	public Vector<String> getDestinationNames() throws PDFException {
		// The list is built once and kept up to date by add, remove and rename. Names from the
		// tree come first, then the /Dests keys. It stays null when the document has neither.
		if (cachedNames == null) {
			if (namesDests != null) {
				cachedNames = new Vector<String>();
				NameTreeUtil.collectNames(cachedNames, namesDests);
			}

			if (dests != null && dests.size() > 0) {
				if (cachedNames == null) {
					cachedNames = new Vector<String>(dests.size());
				}

				for (Enumeration<?> e = dests.keys(); e.hasMoreElements();) {
					cachedNames.add((String) e.nextElement());
				}
			}
		}
		// A clone is returned so callers cannot change the cache. The result is null when there
		// are no destinations.
		return cachedNames != null ? (Vector<String>) cachedNames.clone() : cachedNames;
	}

	/**
	 * Removes the named destination specified
	 * 
	 * @param name
	 *            the name of the destination to remove
	 * @param catalog the catalog
	 * @throws PDFException 
	 */
	public void removeDestination(String name, PdfDictionary catalog) throws PDFException {
		if (dests != null) {
			dests.removeExact(name);
			// An empty /Dests is dropped from the catalog and the field is set to null. If the
			// name tree is also gone, the next addDestination then creates a fresh name tree.
			if (dests.size() == 0) {
				catalog.removeExact(destsKey);
				dests = null;
			}
		}

		if (namesDests != null) {
			NameTreeUtil.removeName(namesDests, name);
			if (namesDests.size() == 0) {
				PdfDictionary names = (PdfDictionary) catalog.getDirectResolved("Names");
				names.removeExact(destsKey);
				namesDests = null;
				if (names.size() == 0)
					catalog.removeExact("Names");
			}
		}

		if (cachedNames != null) {
			cachedNames.remove(name);
		}
	}

	/**
	 * Adds the destination with the provided name
	 * 
	 * @param name
	 *            the name of the destination to add
	 * @param destination
	 *            the PdfDictionary that contains the destination
	 * @param catalog
	 *            the catalog
	 * @throws PDFException
	 */
	public void addDestination(String name, PdfDictionary destination, PdfDictionary catalog) throws PDFException {
		// With neither structure present, a /Names /Dests tree is created, adding /Names to the
		// catalog if needed. New names therefore go to the name tree.
		if (namesDests == null && dests == null) {
			PdfDictionary names = (PdfDictionary) catalog.getDirectResolved("Names");
			if (names == null) {
				names = new PdfDictionary();
				catalog.addIndirect("Names", names);
			}
			namesDests = new PdfDictionary();
			names.addIndirect(destsKey, namesDests);
		}

		// The name tree takes priority: when both exist, /Dests never gets new entries.
		if (namesDests != null) {
			NameTreeUtil.putName(namesDests, name, destination);
		} else if (dests != null) {
			dests.addIndirect(name, destination);
		}

		// The cache is kept in compareNames order. The name goes in before the first larger entry,
		// or at the end.
		if (cachedNames != null) {
			for (int i = 0; i < cachedNames.size(); i++) {
				if (NameTreeUtil.compareNames(new PdfByteString(name), new PdfByteString(cachedNames.get(i))) < 0) {
					cachedNames.insertElementAt(name, i);
					return;
				}
			}
			cachedNames.add(name);
		}
	}

	/**
	 * Renames the destination from old name to new name specified
	 * 
	 * @param oldName
	 *            the old name of the destination to rename
	 * @param newName
	 *            the new name of the destination
	 * @throws PDFException
	 */
	public void renameDestination(String oldName, String newName) throws PDFException {
		if (namesDests != null) {
			// The value is read before removeName, since the removal would discard it.
			PdfObject value = NameTreeUtil.lookupName(namesDests, oldName);
			NameTreeUtil.removeName(namesDests, oldName);
			NameTreeUtil.putName(namesDests, newName, value);
		} else if (dests != null) {
			PdfObject value = dests.getDirect(oldName);
			dests.removeExact(oldName);
			dests.put(newName, value);
		}

		if (cachedNames != null) {
			// The old name is taken out before the new one is placed in sorted position, so the
			// cache never holds both.
			cachedNames.remove(oldName);

			for (int i = 0; i < cachedNames.size(); i++) {
				if (NameTreeUtil.compareNames(new PdfByteString(newName), new PdfByteString(cachedNames.get(i))) < 0) {
					cachedNames.insertElementAt(newName, i);
					return;
				}
			}

			cachedNames.add(newName);
		}
	}

	/**
	 * Retrieves the item from the array at place index.
	 * 
	 * @param array
	 *            the array
	 * @param index
	 *            the index
	 * @return the object at index or null if not available
	 * @throws PDFException
	 *             if there is an error accessing the array
	 */
	private static PdfObject getItem(PdfArray array, int index) throws PDFException {
		// Indexes past the end give null, so short destination arrays fall back to -1 defaults.
		if (array.size() > index)
			return array.getResolved(index);
		else
			return null;
	}

	/**
	 * Retrieves the destination parameters from the destination provided
	 * 
	 * @param array
	 *            the destination
	 * @return the destination parameters as an array containing the destination
	 *         type followed by the needed parameters
	 * @throws PDFException
	 *             if there is an error accessing the destination
	 */
	public static double[] parseDestParams(PdfArray array) throws PDFException {
		// Element 0 of the array is the page. Element 1 is the fit type, and the numbers follow
		// from index 2.
		PdfObject fitObj = getItem(array, 1);

		// A -1 in the result means the value was not given. For example, [page /XYZ 100 200] gives
		// {XYZ, 100, 200, -1}.
		if (fitObj == null || fitObj instanceof NullObject)
			// This is the default for nonexistent, null, or unknown destinations
			return new double[] { XYZ, -1, -1, -1 };

		String fit = fitObj.getString();

		if (CharUtils.equalsString(fit, "XYZ"))
			return new double[] { XYZ, CharUtils.toDouble(getItem(array, 2), -1.0), CharUtils.toDouble(getItem(array, 3), -1.0),
					CharUtils.toDouble(getItem(array, 4), -1.0) };
		else if (CharUtils.equalsString(fit, "Fit"))
			return new double[] { FIT };
		else if (CharUtils.equalsString(fit, "FitB"))
			return new double[] { FIT_B };
		else if (CharUtils.equalsString(fit, "FitH"))
			return new double[] { FIT_H, CharUtils.toDouble(getItem(array, 2), -1.0) };
		else if (CharUtils.equalsString(fit, "FitV"))
			return new double[] { FIT_V, CharUtils.toDouble(getItem(array, 2), -1.0) };
		else if (CharUtils.equalsString(fit, "FitBH"))
			return new double[] { FIT_BH, CharUtils.toDouble(getItem(array, 2), -1.0) };
		else if (CharUtils.equalsString(fit, "FitBV"))
			return new double[] { FIT_BV, CharUtils.toDouble(getItem(array, 2), -1.0) };
		else if (CharUtils.equalsString(fit, "FitR"))
			return new double[] { FIT_R, CharUtils.toDouble(getItem(array, 2), -1.0), CharUtils.toDouble(getItem(array, 5), -1.0), -1 };
		else
			// This is the default for null, and unknown destinations
			return new double[] { XYZ, -1, -1, -1 };
	}

	/**
	 * Merges named destinations by unioning destinations from the source
	 * document into this document
	 * 
	 * @param catalog
	 *            the catalog to merge to
	 * @param source
	 *            the catalog to merge from
	 * @param refmap
	 *            map of refs for indirect objects that have been copied over
	 * @throws PDFException
	 */
	public static void mergeDestinations(PdfDictionary catalog, PdfDictionary source,
			Hashtable<PdfObject, PdfRef> refmap) throws PDFException {
		// The map goes from the original name in the source to its unique name in the target.
		Hashtable<String, String> replacements = new Hashtable<String, String>();

		// merge in destinations from old dictionary
		PdfDictionary sourceDests = (PdfDictionary) source.getResolved(destsKey);
		if (sourceDests != null) {
			// create if not present
			PdfDictionary destsNew = (PdfDictionary) catalog.getResolved(destsKey);
			if (destsNew == null) {
				destsNew = new PdfDictionary();
				catalog.addIndirect(destsKey, destsNew);
			}

			String key;
			PdfObject value;
			for (Enumeration<?> it = sourceDests.keys(); it.hasMoreElements();) {
				key = (String) it.nextElement();
				value = sourceDests.getDirectResolved(key);
				if (value instanceof PdfArray) {
					// The value is duplicated before replaceRefs, so the source document's objects
					// are left unchanged.
					value = ((PdfArray) value).duplicate();
					((PdfArray) value).replaceRefs(refmap);
				} else if (value instanceof PdfDictionary) {
					value = ((PdfDictionary) value).duplicate();
					((PdfDictionary) value).replaceRefs(refmap);
				}

				// A key already in the target gets a numbered suffix, and the old-to-new pair is
				// recorded so links in the source can be pointed at the new name.
				if (destsNew.getDirectResolved(key) != null) {
					String newKey = makeUniqueDestName(destsNew, key);
					replacements.put(key, newKey);
					key = newKey;
				}

				destsNew.addIndirect(key, value);
			}
		}

		// merge in names dictionary
		PdfDictionary sourceNames = (PdfDictionary) source.getResolved("Names");
		if (sourceNames != null) {
			PdfDictionary namesDests = (PdfDictionary) sourceNames.getDirectResolved(destsKey);

			if (namesDests != null) {
				namesDests = (PdfDictionary) namesDests.duplicate();
				namesDests.replaceRefs(refmap);

				PdfDictionary catalogNames = (PdfDictionary) catalog.getResolved("Names");
				if (catalogNames == null) {
					catalogNames = new PdfDictionary();
					catalog.addIndirect("Names", catalogNames);
				}

				PdfDictionary catalogDests = (PdfDictionary) catalogNames.getDirectResolved(destsKey);
				if (catalogDests == null) {
					catalogDests = new PdfDictionary();
					catalogNames.addIndirect(destsKey, catalogDests);
				}

				// Renames from merging the name trees are added to the same map as the /Dests
				// renames.
				replacements.putAll(NameTreeUtil.mergeNameTrees(catalogDests, namesDests));
			}
		}

		// Remapping runs on the source catalog after both merges, since only the source's links
		// and bookmarks use the old names.
		if (replacements.size() > 0)
			remapDestinations(source, replacements);
	}

	private static String makeUniqueDestName(PdfDictionary dest, String key) throws PDFException {
		String newKey;
		int testIndex = 0;
		// The counter starts at 0. For example, "intro" with "intro_0" already taken gives
		// "intro_1".
		for (newKey = key + "_" + testIndex; dest.getDirectResolved(newKey) != null; newKey = key + "_" + testIndex)
			testIndex++;
		return newKey;
	}

	/**
	 * Fixes the links/bookmarks in the doc that referenced the dest keys with
	 * new dest keys. This is meant to be called after destinations are merged.
	 * 
	 * @param catalog
	 *            the catalog
	 * @param replacements
	 *            the map of replacements
	 * @throws PDFException
	 */
	private static void remapDestinations(PdfDictionary catalog, final Hashtable<String, String> replacements)
			throws PDFException {
		PdfObject openAction = (PdfObject) catalog.getResolved(openActionKey);
		if (openAction != null && openAction instanceof PdfDictionary)
			remapActions((PdfDictionary) openAction, replacements);

		PdfDictionary outlineRoot = (PdfDictionary) catalog.getResolved("Outlines");
		if (outlineRoot != null)
			remapOutline(outlineRoot, replacements);

		// Annotations and page actions on every page of the source are rewritten to use the
		// renamed destinations.
		PageTreeWalker.walkPages((PdfDictionary) catalog.getResolved("Pages"), new PageTreeWalker.PageVisitor() {

			@Override
			public void visitPage(PdfDictionary page) throws PDFException {
				PdfArray annots = (PdfArray) page.getDirectResolved("Annots");
				if (annots != null) {
					remapAnnotations(annots, replacements);
				}

				PdfDictionary aa = (PdfDictionary) page.getDirectResolved("AA");
				if (aa != null) {
					// The page's open (O) and close (C) actions can carry GoTo destinations too.
					remapActions((PdfDictionary) aa.getResolved("O"), replacements);
					remapActions((PdfDictionary) aa.getResolved("C"), replacements);
				}
			}
		});
	}

	private static void remapAnnotations(PdfArray annots, Hashtable<String, String> replacements) throws PDFException {
		for (int i = 0; i < annots.size(); i++) {
			PdfDictionary annot = (PdfDictionary) annots.getResolved(i);

			// Only Link annotations have a /Dest entry. Their A and AA actions are remapped
			// whatever the subtype.
			if (((PdfName) annot.getDirectResolved("Subtype")).nameEquals("Link"))
				remapDestKey(annot, "Dest", replacements);

			remapActions((PdfDictionary) annot.getDirectResolved("A"), replacements);
			PdfDictionary aa = (PdfDictionary) annot.getDirectResolved("AA");
			if (aa != null) {
				remapActions((PdfDictionary) aa.getResolved("E"), replacements);
				remapActions((PdfDictionary) aa.getResolved("X"), replacements);
				remapActions((PdfDictionary) aa.getResolved("D"), replacements);
				remapActions((PdfDictionary) aa.getResolved("U"), replacements);
				remapActions((PdfDictionary) aa.getResolved("Fo"), replacements);
				remapActions((PdfDictionary) aa.getResolved("Bl"), replacements);
			}
		}
	}

	private static void remapOutline(PdfDictionary item, Hashtable<String, String> replacements) throws PDFException {
		remapDestKey(item, "Dest", replacements);
		remapActions((PdfDictionary) item.getDirectResolved("A"), replacements);

		// Each level of the outline is walked through its First/Next chain, with recursion for the
		// children. A Next that is neither a dictionary nor null throws.
		PdfDictionary child = (PdfDictionary) item.getResolved("First");

		while (child != null) {
			remapOutline(child, replacements);
			PdfObject next = (PdfObject) child.getResolved("Next");
			if (next != null && !(next instanceof NullObject)) {
				if (next instanceof PdfDictionary)
					child = (PdfDictionary) next;
				else
					throw new PDFException("Invalid bookmark tree.");
			} else {
				child = null;
			}
		}
	}

	/**
	 * Replaces the destination stored under key with a null object if it is an
	 * explicit destination whose target page is not among the targets.
	 * 
	 * @param dictionary
	 *            the annotation or action holding the destination
	 * @param key
	 *            the dest key name to clear if unused.
	 * @param targets
	 *            the references of the pages that may still be targeted
	 * @throws PDFException 
	 */
	public static void clearUnusedDest(PdfDictionary dictionary, String key, Set<PdfObject> targets)
			throws PDFException {
		PdfObject dest = dictionary.getDirectResolved(key);
		if (dest == null)
			return;

		// Only explicit array destinations are checked. Named destinations and empty arrays are
		// left as they are.
		if (dest instanceof PdfArray && ((PdfArray) dest).size() > 0) {
			// The first element is compared as stored, without resolving, so it matches the page
			// references collected in targets.
			if (!targets.contains(((PdfArray) dest).get(0)))
				dictionary.put(key, new NullObject());
		}
	}

	public static void pruneGoToActions(PdfObject obj, Set<PdfObject> targets) throws PDFException {
		// Anything that is not a dictionary is ignored, so missing or odd action entries can be
		// passed in directly.
		if (obj == null || !(obj instanceof PdfDictionary))
			return;

		PdfDictionary action = (PdfDictionary) obj;

		if (((PdfName) action.getDirectResolved("S")).nameEquals("GoTo"))
			NamedDestinations.clearUnusedDest(action, "D", targets);

		PdfObject next = action.getDirectResolved("Next");

		// Next may be one action or an array of actions. Both forms are followed.
		if (next != null)
			if (next instanceof PdfDictionary)
				NamedDestinations.pruneGoToActions(next, targets);
			else if (next instanceof PdfArray)
				for (int i = 0; i < ((PdfArray) next).size(); i++)
					NamedDestinations.pruneGoToActions((PdfDictionary) ((PdfArray) next).getResolved(i), targets);
	}

	private static void remapDestKey(PdfDictionary dictionary, String key, Hashtable<String, String> replacements)
			throws PDFException {
		PdfObject dest = dictionary.getDirectResolved(key);
		if (dest == null)
			return;

		// A destination name can be a string or a name. The replacement is always written as a
		// byte string.
		if (dest instanceof PdfByteString || dest instanceof PdfName) {
			String destName;
			if (dest instanceof PdfByteString)
				destName = ((PdfByteString) dest).getString();
			else
				destName = ((PdfName) dest).getValue();

			if (replacements.get(destName) != null)
				dictionary.put(key, new PdfByteString(replacements.get(destName)));
		}
	}

	private static void remapActions(PdfDictionary actions, Hashtable<String, String> replacements) throws PDFException {
		if (actions == null)
			return;

		if (((PdfName) actions.getDirectResolved("S")).nameEquals("GoTo"))
			remapDestKey(actions, destKey, replacements);

		PdfObject next = actions.getDirectResolved("Next");

		if (next != null)
			if (next instanceof PdfDictionary)
				remapActions((PdfDictionary) next, replacements);
			else if (next instanceof PdfArray)
				for (int i = 0; i < ((PdfArray) next).size(); i++)
					remapActions((PdfDictionary) ((PdfArray) next).getResolved(i), replacements);
	}

	/**
	 * Removes the OpenAction and the named destinations of the catalog that
	 * reference the page specified, and clears the destinations of link
	 * annotations and GoTo actions on the remaining pages that refer to it.
	 * 
	 * @param catalog
	 *            the catalog holding the OpenAction and named dests
	 * @param targetPage
	 *            the page being removed
	 * @param pages
	 *            the pages root
	 * @param pageIndex
	 *            the index of the page being deleted
	 * @throws PDFException
	 *             if an error occurs removing page refs
	 */
	public void removePageRefs(PdfDictionary catalog, final PdfDictionary targetPage, PdfDictionary pages,
			final int pageIndex) throws PDFException {

		// Process the OpenAction for the page to be removed
		PdfObject openAction = catalog.getResolved(openActionKey);
		// An array OpenAction is an explicit destination. It is removed when its resolved page is
		// the target page.
		if (openAction instanceof PdfArray) {
			if (((PdfArray) openAction).getResolved(0) == targetPage)
				catalog.removeIgnoreCase(openActionKey);
		} else if (openAction instanceof PdfDictionary) {
			// A dictionary OpenAction is handed to ActionUtil together with the target page.
			ActionUtil.setNextAction(catalog, openActionKey, (PdfDictionary) openAction, targetPage);
		}

		// Check the named destinations for one being referenced on the page to
		// be removed
		PdfDictionary names = (PdfDictionary) catalog.getDirectResolved("Names");
		if (names != null) {
			PdfDictionary dests = (PdfDictionary) names.getDirectResolved("Dests");
			if (dests != null) {
				removeNamedDestsFor(dests, targetPage);
			}
		}

		// Collect the pages that remain, then clear annotation destinations
		// that point to any other page.
		final Set<PdfObject> targetPages = new HashSet<PdfObject>();

		PageTreeWalker.walkPages(pages, new PageTreeWalker.PageVisitor() {

			@Override
			public void visitPage(PdfDictionary page) throws PDFException {
				targetPages.add(page.getReference());
			}
		});

		targetPages.remove(targetPage.getReference());

		PageTreeWalker.walkPages(pages, new PageTreeWalker.PageVisitor() {

			@Override
			public void visitPage(PdfDictionary page) throws PDFException {
				PdfObject annots = page.getResolved("Annots");

				if (annots != null && annots instanceof PdfArray) {
					PdfArray annotArray = (PdfArray) annots;
					for (int i = 0; i < annotArray.size(); i++) {
						PdfDictionary annot = (PdfDictionary) annotArray.getResolved(i);

						if (((PdfName) annot.getDirectResolved("Subtype")).nameEquals("Link"))
							NamedDestinations.clearUnusedDest(annot, "Dest", targetPages);

						NamedDestinations.pruneGoToActions(annot.getDirectResolved("A"), targetPages);
						PdfDictionary aa = (PdfDictionary) annot.getDirectResolved("AA");
						if (aa != null) {
							NamedDestinations.pruneGoToActions(aa.getResolved("E"), targetPages);
							NamedDestinations.pruneGoToActions(aa.getResolved("X"), targetPages);
							NamedDestinations.pruneGoToActions(aa.getResolved("D"), targetPages);
							NamedDestinations.pruneGoToActions(aa.getResolved("U"), targetPages);
							NamedDestinations.pruneGoToActions(aa.getResolved("Fo"), targetPages);
							NamedDestinations.pruneGoToActions(aa.getResolved("Bl"), targetPages);
						}
					}
				}
			}
		});
	}

	private static void removeNamedDestsFor(PdfDictionary subtree, PdfDictionary targetPage) throws PDFException {
		removeNamedDestsFor(subtree, targetPage,
				Collections.newSetFromMap(new IdentityHashMap<PdfDictionary, Boolean>()));
	}

	private static void removeNamedDestsFor(PdfDictionary subtree, PdfDictionary targetPage,
			Set<PdfDictionary> visited) throws PDFException {
		// Same identity-based cycle guard as the name tree search.
		if (subtree == null || !visited.add(subtree))
			return;

		PdfArray names = (PdfArray) subtree.getDirectResolved("Names");
		if (names != null) {
			// The index only moves on when the pair is kept; remove2 shifts the later entries
			// down, so calling it twice at the same index drops the key and then its value.
			for (int i = 0; i < names.size();) {
				PdfObject obj = null;
				PdfObject obj2 = names.getResolved(i + 1);

				if (obj2 instanceof PdfArray) {
					obj = ((PdfArray) obj2).getResolved(0);
				} else if (obj2 instanceof PdfDictionary) {
					PdfArray arr = (PdfArray) ((PdfDictionary) obj2).getDirectResolved("D");
					if (arr != null)
						obj = arr.getResolved(0);
				}

				// Compared by identity with the resolved target page dictionary.
				if (obj == targetPage) {
					// The key and value are removed in this order at the same index.
					names.remove2(i); // Remove the key
					names.remove2(i); // Remove the value next to the key
				} else {
					i += 2;
				}
			}
		}

		PdfArray kids = (PdfArray) subtree.getDirectResolved("Kids");

		if (kids != null)
			for (int i = 0; i < kids.size(); i++) {
				removeNamedDestsFor((PdfDictionary) kids.getResolved(i), targetPage, visited);
			}
	}
}
