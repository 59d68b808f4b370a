package com.solvalio.navigation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.util.PdfTypeException;
import com.solvalio.pdf.util.PdfUtils;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.copy.ObjectCopier;
import com.solvalio.logging.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StructTreeMerger {
	/**
	 * Name tree entry for the IDTree. Entries are ordered by String.compareTo on the key, which
	 * gives the sorted key order the Names array is built in.
	 */
	private static class NameTreeEntry implements Comparable<NameTreeEntry> {
		String key;
		PdfRef ref;

		public NameTreeEntry(String string, PdfRef elemRef) {
			key = string;
			ref = elemRef;
		}

		@Override
		public int compareTo(NameTreeEntry o) {
			return key.compareTo(o.key);
		}

	}

	/**
	 * Removes the Pg entries that refer to the given srcPage from the structure tree.
	 * 
	 * @param srcDoc
	 *            The source document, which contains the structure tree.
	 * @param srcPage
	 *            The source page.
	 * @throws PDFException
	 */
	public static void clearPageRefs(PdfDictionary srcDoc, PdfDictionary srcPage) throws PDFException {
		PdfObject rootObj = srcDoc.get("StructTreeRoot");
		if (rootObj != null && rootObj instanceof PdfDictionary) {
			// The page ref that we are removing from the struct tree.
			PdfRef pg = srcPage.getRef();
			// The struct tree root
			PdfDictionary structTreeRoot = (PdfDictionary) rootObj;

			// Starts at the root's K; the root itself carries no Pg.
			removePageRef(structTreeRoot.get("K"), pg);
		}
	}
	
	/**
	 * Removes the Pg entries that refer to any of the given srcPages from the structure tree.
	 * 
	 * @param srcDoc
	 *            The source document, which contains the structure tree.
	 * @param srcPages
	 *            The source pages.
	 * @throws PDFException
	 */
	public static void clearPageRefsInSet(PdfDictionary srcDoc, Set<PdfRef> srcPages) throws PDFException {
		PdfObject rootObj = srcDoc.get("StructTreeRoot");
		if (rootObj != null && rootObj instanceof PdfDictionary) {			
			// The struct tree root
			PdfDictionary structTreeRoot = (PdfDictionary) rootObj;

			removePageRefsFromSet(structTreeRoot.get("K"), srcPages);
		}
	}

	private static void removePageRefsFromSet(PdfObject obj, Set<PdfRef> srcPages) throws PDFException {
		if (obj == null)
			return;

		if (obj instanceof PdfArray) {
			// Recursively process the array.
			PdfArray kArray = (PdfArray) obj;
			for (int i = 0; i < kArray.size(); i++) {
				removePageRefsFromSet(kArray.get(i), srcPages);
			}
		} else if (obj instanceof PdfDictionary) {
			// Process the Pg entry if it exists.
			PdfDictionary dict = (PdfDictionary) obj;			
			// getRaw keeps Pg as a reference, so it is compared as a reference and not as the
			// resolved page.
			PdfObject pgObj = dict.getRaw("Pg");
			// Only indirect Pg entries can match; a direct Pg is left in place.
			if (pgObj instanceof PdfRef && srcPages.contains(pgObj))
				dict.remove("Pg");

			// Process the K entry.
			removePageRefsFromSet(dict.get("K"), srcPages);
		}
	}

	private static void removePageRef(PdfObject obj, PdfRef pg) throws PDFException {
		if (obj == null)
			return;

		if (obj instanceof PdfArray) {
			// Recursively process the array.
			PdfArray kArray = (PdfArray) obj;
			for (int i = 0; i < kArray.size(); i++) {
				removePageRef(kArray.get(i), pg);
			}
		} else if (obj instanceof PdfDictionary) {
			// Process the Pg entry if it exists.
			PdfDictionary dict = (PdfDictionary) obj;
			PdfObject pgObj = dict.getRaw("Pg");
			if (PdfUtils.sameRef(pgObj, pg))
				dict.remove("Pg");

			// Process the K entry.
			removePageRef(dict.get("K"), pg);
		}
	}

	/**
	 * Merges the struct tree in the source document into the struct tree in the
	 * dest document.
	 * 
	 * @param destPages
	 *            The pages whose StructParents entries are remapped to the new
	 *            parent tree keys.
	 * @param srcDoc
	 *            The document whose struct tree is merged.
	 * @param destDoc
	 *            The document that we're merging the struct tree into.
	 * @param c
	 *            The copier used to copy objects into the dest document.
	 * @param copied
	 *            The set of objects that got copied.
	 * @throws PDFException
	 */
	public static void mergeStructTrees(PdfArray destPages, PdfDictionary srcDoc, PdfDictionary destDoc, ObjectCopier c,
			Hashtable<PdfObject, PdfRef> copied) throws PDFException {
		PdfDictionary srcStructTreeRoot = null, destStructTreeRoot = null;
		PdfObject obj = destDoc.get("StructTreeRoot");
		if (obj instanceof PdfDictionary) {
			destStructTreeRoot = (PdfDictionary) obj;
		}
		obj = srcDoc.get("StructTreeRoot");
		if (obj instanceof PdfDictionary) {
			srcStructTreeRoot = (PdfDictionary) obj;
		}

		// If the source has no structure tree, nothing is merged, MarkInfo included.
		if (srcStructTreeRoot != null) {
			// Merge the MarkInfo entry.
			PdfDictionary destMarkInfo = (PdfDictionary) destDoc.get("MarkInfo");
			PdfDictionary srcMarkInfo = (PdfDictionary) srcDoc.get("MarkInfo");
			if (srcMarkInfo == null) {
				// Nothing to merge; the destMarkInfo is kept without change.
			} else {
				if (destMarkInfo == null) {
					// Copy the source MarkInfo into the dest document.
					PdfRef srcMarkInfoCpy = c.copy(srcMarkInfo.getRef(), srcMarkInfo, copied);
					destDoc.put("MarkInfo", srcMarkInfoCpy);
					PdfDictionary srcMarkInfoFromCpy = (PdfDictionary) srcMarkInfoCpy.resolve();
					if (srcMarkInfoFromCpy.get("MarkInfo") != null) {
						srcMarkInfoFromCpy.clear("Marked");
					}
				} else {
					// Clear Marked in the dest MarkInfo if only the dest document is marked.
					PdfObject srcMarked = srcMarkInfo.get("Marked");
					PdfObject destMarked = destMarkInfo.get("Marked");
					// Marked stays true only when both documents are marked. It is cleared when
					// the source is unmarked or has no boolean value.
					if (destMarked instanceof PdfBoolean && ((PdfBoolean) destMarked).booleanValue()) {
						if (!(srcMarked instanceof PdfBoolean) || !((PdfBoolean) srcMarked).booleanValue())
							destMarkInfo.clear("Marked");
					}
					// UserProperties should be set to true if either of them did.
					srcMarked = srcMarkInfo.get("UserProperties");
					destMarked = destMarkInfo.get("UserProperties");
					// UserProperties and Suspects become true if either document sets them. A true
					// dest value is never changed.
					if (!((destMarked instanceof PdfBoolean) && ((PdfBoolean) destMarked).booleanValue())) {
						if (srcMarked instanceof PdfBoolean && ((PdfBoolean) srcMarked).booleanValue()) {
							destMarkInfo.put("UserProperties", new PdfBoolean(true));
						}
					}
					// Set the suspects bit to true if either document is suspect.
					srcMarked = srcMarkInfo.get("Suspects");
					destMarked = destMarkInfo.get("Suspects");
					if (!((destMarked instanceof PdfBoolean) && ((PdfBoolean) destMarked).booleanValue())) {
						if (srcMarked instanceof PdfBoolean && ((PdfBoolean) srcMarked).booleanValue()) {
							destMarkInfo.put("Suspects", new PdfBoolean(true));
						}
					}
				}
			}
			
			// A dest without a structure tree takes a copy of the source root; no renumbering is
			// needed.
			if (destStructTreeRoot == null) {
				// adopt a copy of the source root.
				destDoc.put("StructTreeRoot", c.copy(srcStructTreeRoot.getRef(), srcStructTreeRoot, copied));
			} else {
				// merging is required.

				// The array of kids
				PdfObject srcKids = srcStructTreeRoot.get("K");
				PdfObject destKids = destStructTreeRoot.get("K");

				// Create a Document structure element and replace the destination kids with it,
				// making the source and dest kids its kids.
				PdfDictionary replacementUrStructRoot = new PdfDictionary();
				// The dest root gets a single new Document element as its only kid, with P
				// pointing back to the root.
				destStructTreeRoot.putIndirect("K", replacementUrStructRoot);
				replacementUrStructRoot.put("S", new PdfName("Document"));
				replacementUrStructRoot.putIndirect("P", destStructTreeRoot);

				PdfArray newKids = new PdfArray();
				replacementUrStructRoot.put("K", newKids);
				
				List<PdfRef> structElems = new ArrayList<PdfRef>();
				// Source kids are collected before dest kids, so they come first under the new
				// Document element.
				collectStructElems(newKids, srcKids, c, copied, structElems);
				collectStructElems(newKids, destKids, c, copied, structElems);

				// Build the idtree, renumbering the IDs if any of them conflict.
				PdfDictionary idTree = buildIdTree(newKids);
				if (idTree != null)
					destStructTreeRoot.putIndirect("IDTree", idTree);

				mergeClassMaps(destStructTreeRoot, srcStructTreeRoot, structElems, c, copied);

				Map<Integer, PdfNumber> pageMap = new HashMap<Integer, PdfNumber>();
				int nextKey = mergeParentTree(destStructTreeRoot, srcStructTreeRoot, c, copied, pageMap);
				destStructTreeRoot.put("ParentTreeNextKey", new PdfNumber(nextKey));

				// Must run after mergeParentTree, which fills pageMap. Any StructParents or
				// StructParent value that is not an old source key is removed.
				remapStructParents(destPages, pageMap);

				// Merge the role maps if they both exist and report conflicts.
				mergeRoleMaps(destStructTreeRoot, srcStructTreeRoot, c, copied);
			}

		}
	}

	private static void collectStructElems(PdfArray newKids, PdfObject docOrElem, ObjectCopier c,
			Hashtable<PdfObject, PdfRef> copied, List<PdfRef> structElems) throws PDFException {
		if (docOrElem instanceof PdfArray) {
			// copy the elements in the array, and hook them up into the file structure.
			PdfArray arr = (PdfArray) docOrElem;
			for (int i = 0; i < arr.size(); i++) {
				PdfDictionary elemToCopy = (PdfDictionary) arr.get(i);
				PdfRef elemRef = c.copy(elemToCopy.getRef(), elemToCopy, copied);
				newKids.add(elemRef);
				structElems.add(elemRef);
			}
		} else if (docOrElem instanceof PdfDictionary) {
			PdfDictionary dict = (PdfDictionary) docOrElem;
			// Document elements are unwrapped and their children copied one by one, so a second
			// merge does not nest Document inside Document.
			if (PdfUtils.isName(dict.get("S"), "Document")) {
				collectStructElems(newKids, dict.get("K"), c, copied, structElems);
			} else {
				PdfRef elemRef = c.copy(((PdfDictionary) docOrElem).getRef(), docOrElem, copied);
				newKids.add(elemRef);
				structElems.add(elemRef);
			}
		}
	}

	/**
	 * Returns null when no element carries an ID, so no IDTree is written.
	 */
	private static PdfDictionary buildIdTree(PdfArray kids) throws PDFException {
		List<NameTreeEntry> vals = new ArrayList<NameTreeEntry>();

		for (int i = 0; i < kids.size(); i++) {
			PdfDictionary kid = (PdfDictionary) kids.get(i);
			collectIdEntries(kid, vals);
		}

		if (vals.size() > 0) {
			Collections.sort(vals);
			// Check for conflicts. If none, then we don't have to edit anything.
			boolean noConflicts = true;
			String lastVal = vals.get(0).key;
			for (int i = 1; i < vals.size(); i++) {
				String currentVal = vals.get(i).key;
				if (lastVal.equals(currentVal)) {
					noConflicts = false;
					break;
				}
				lastVal = currentVal;
			}
			// A single duplicate ID causes every collected element to be renumbered "0", "1", "2",
			// and so on in sorted order, overwriting each element's ID entry.
			if (!noConflicts) {
				// number all the entries, and change the id values of the elements.
				for (int i = 0; i < vals.size(); i++) {
					NameTreeEntry nte = vals.get(i);
					nte.key = i + "";
					PdfDictionary elemDict = (PdfDictionary) nte.ref.resolve();
					elemDict.put("ID", new PdfString(nte.key));
				}
				// Re-sort after renumbering, because the new keys sort as strings. With 12
				// entries, "10" and "11" sort before "2". The Names array must be in this string
				// order.
				Collections.sort(vals);
			}

			PdfArray names = new PdfArray();

			for (int i = 0; i < vals.size(); i++) {
				NameTreeEntry nte = vals.get(i);
				names.add(new PdfString(nte.key));
				names.add(nte.ref);
			}

			PdfDictionary destIdTree = new PdfDictionary();
			destIdTree.put("Names", names);
			return destIdTree;

		} else {
			return null;
		}

	}

	private static void collectIdEntries(PdfDictionary docOrElem, List<NameTreeEntry> vals) throws PDFException {

		PdfString id = (PdfString) docOrElem.get("ID");
		PdfRef dest = docOrElem.getRef();
		// Elements without an indirect reference are skipped, because a name tree value must be a
		// reference.
		if (id != null && dest != null) {
			vals.add(new NameTreeEntry(id.stringValue(), dest));
		}
		PdfObject kidsObj = docOrElem.get("K");
		if (kidsObj instanceof PdfArray) {
			PdfArray kids = (PdfArray) kidsObj;
			for (int i = 0; i < kids.size(); i++) {
				PdfObject kidObj = kids.get(i);
				if (kidObj instanceof PdfDictionary) {
					PdfDictionary kidDict = (PdfDictionary) kidObj;
					PdfObject kidType = kidDict.get("Type");
					// Only kids with no Type or Type StructElem are searched; marked-content and
					// object references are not descended into.
					if (kidType == null || kidType.nameEquals("StructElem")) {
						collectIdEntries(kidDict, vals);
					}
				}
			}
		} else if (kidsObj instanceof PdfDictionary) {
			PdfDictionary kidDict = (PdfDictionary) kidsObj;
			PdfObject kidType = kidDict.get("Type");
			if (kidType == null || kidType.nameEquals("StructElem")) {
				collectIdEntries(kidDict, vals);
			}
		}
	}

	private static void mergeClassMaps(PdfDictionary destRoot, PdfDictionary srcRoot, List<PdfRef> structElems,
			ObjectCopier c, Hashtable<PdfObject, PdfRef> copied) throws PDFException {
		PdfDictionary destClassMap = (PdfDictionary) destRoot.get("ClassMap");
		PdfDictionary srcClassMap = (PdfDictionary) srcRoot.get("ClassMap");
		if (srcClassMap != null) {
			if (destClassMap != null) {
				// serial is not reset between classes, so numbers keep climbing. If dest has "H"
				// and "0.H", a source "H" becomes "1.H".
				int serial = 0;
				Map<String, String> changedClassNames = new HashMap<String, String>();
				for (Enumeration<String> e = srcClassMap.keys(); e.hasMoreElements();) {
					final String className = e.nextElement();
					// Rename the class on a conflict
					String newClassName = className;
					if (destClassMap.get(className) != null) {
						newClassName = serial + "." + className;
						while (destClassMap.get(newClassName) != null) {
							serial++;
							newClassName = serial + "." + className;
						}
						changedClassNames.put(className, newClassName);
					}

					try {
						PdfObject obj = srcClassMap.getRaw(className);
						PdfObject classObject = srcClassMap.getAs(className, PdfObject.class);
						PdfRef classObjectRef = null;
						// The copier gets the source reference only when the ClassMap entry is
						// indirect. Direct entries are copied with a null reference.
						if (obj instanceof PdfRef) {
							classObjectRef = (PdfRef) obj;
						}
						destClassMap.put(newClassName, c.copy(classObjectRef, classObject, copied));
					} catch (PdfTypeException e1) {
						Log.error(e1);
					}
				}
				// Go through the src items that have been copied and remap the class names that got changed.
				for (int i = 0; i < structElems.size(); i++) {
					// Walks each top-level element and its descendants, rewriting C names found in
					// changedClassNames.
					remapClassNames((PdfDictionary) structElems.get(i).resolve(), changedClassNames);
				}

			} else {
				// adopt the source classMap.
				PdfObject destClassMapObject = c.copy(srcClassMap.getRef(), srcClassMap, copied);
				destRoot.put("ClassMap", destClassMapObject);
			}
		}
	}

	private static void remapClassNames(PdfDictionary structElem, Map<String, String> changedClassNames)
			throws PDFException {
		PdfObject classVal = structElem.get("C");
		if (classVal instanceof PdfName) {
			String newClass = changedClassNames.get(((PdfName) classVal).getName());
			if (newClass != null) {
				classVal = new PdfName(newClass);
				structElem.put("C", classVal);
			}
		} else if (classVal instanceof PdfArray) {
			PdfArray clsArray = (PdfArray) classVal;
			for (int i = 0; i < clsArray.size(); i++) {
				PdfObject classArrayValue = clsArray.get(i);
				if (classArrayValue instanceof PdfName) {
					String newClass = changedClassNames.get(((PdfName) classArrayValue).getName());
					if (newClass != null) {
						classArrayValue = new PdfName(newClass);
						clsArray.set(i, classArrayValue);
					}
				}
			}
		}
		PdfObject kidsObj = structElem.get("K");
		if (kidsObj instanceof PdfArray) {
			PdfArray kids = (PdfArray) kidsObj;
			for (int i = 0; i < kids.size(); i++) {
				PdfObject kidObj = kids.get(i);
				if (kidObj instanceof PdfDictionary) {
					PdfDictionary kidDict = (PdfDictionary) kidObj;
					remapClassNames(kidDict, changedClassNames);
				}
			}
		} else if (kidsObj instanceof PdfDictionary) {
			PdfDictionary kidDict = (PdfDictionary) kidsObj;
			remapClassNames(kidDict, changedClassNames);
		}
	}

	private static int mergeParentTree(PdfDictionary destRoot, PdfDictionary srcRoot, ObjectCopier c,
			Hashtable<PdfObject, PdfRef> copied, Map<Integer, PdfNumber> pageMap) throws PDFException {
		PdfDictionary destParentTree = (PdfDictionary) destRoot.get("ParentTree");
		if (destParentTree == null) {
			// create an empty parent tree in dest
			destParentTree = new PdfDictionary();
			destParentTree.put("Nums", new PdfArray());
			destRoot.put("ParentTree", destParentTree);
		}
		PdfNumber lastDestKey = null;

		PdfArray destNums = null;
		PdfArray destKids = (PdfArray) destParentTree.get("Kids");

		// When the dest parent tree has Kids, the source entries go into a new last kid. Its first
		// limit is one past the last kid's upper limit: Limits [0, 9] gives a new kid starting at
		// 10. Its upper limit is filled in after the copy.
		if (destKids != null) {
			if (destKids.size() > 0) {
				PdfDictionary lastKid = (PdfDictionary) destKids.get(destKids.size() - 1);
				PdfArray kidLimits = (PdfArray) lastKid.get("Limits");
				lastDestKey = (PdfNumber) kidLimits.get(1);
				destParentTree = new PdfDictionary();
				destNums = new PdfArray();
				destParentTree.put("Nums", destNums);
				// The src entries will be added in a new last kid in the destination.
				int limit1 = lastDestKey.intValue() + 1;
				PdfArray newLimits = new PdfArray();
				newLimits.add(new PdfNumber(limit1));
				destParentTree.put("Limits", newLimits);
				destKids.add(destParentTree);
			} else {
				lastDestKey = new PdfNumber(-1);
				destParentTree = new PdfDictionary();
				destNums = new PdfArray();
				destParentTree.put("Nums", destNums);
				PdfArray newLimits = new PdfArray();
				newLimits.add(new PdfNumber(0));
				destParentTree.put("Limits", newLimits);
				destKids.add(destParentTree);
			}
		} else {
			try {
				destNums = destParentTree.getAs("Nums", PdfArray.class);
			} catch (PdfTypeException e) {
				Log.error(new RuntimeException("illegal Nums entry. Nums wasn't an array"));
			}
			if (destNums == null) {
				destNums = new PdfArray();
				destParentTree.put("Nums", destNums);
			}
			if (destNums.size() >= 2) {
				// Nums alternates key and value, so the last key sits at size - 2. This assumes
				// the keys are in ascending order.
				lastDestKey = (PdfNumber) destNums.get(destNums.size() - 2);
			} else {
				lastDestKey = new PdfNumber(-1);
			}
		}
		// Next free key is one past the last dest key. An empty tree uses -1, so numbering starts
		// at 0.
		int i = lastDestKey.getInt();
		// the next free key is higher by 1.
		i++;
		PdfDictionary srcParentTree = (PdfDictionary) srcRoot.get("ParentTree");

		List<PdfArray> numArrays = new ArrayList<PdfArray>();
		if (srcParentTree != null)
			collectNumsArrays(srcParentTree, numArrays);

		for (int nArr = 0; nArr < numArrays.size(); nArr++) {
			PdfArray srcNums = numArrays.get(nArr);

			// Steps over key/value pairs. A pair whose key is not a number is skipped with its
			// value and gets no new key.
			for (int j = 0; j < srcNums.size(); j += 2) {
				PdfObject keyObj = srcNums.get(j);
				if (keyObj instanceof PdfNumber) {
					PdfNumber oldKey = (PdfNumber) keyObj;
					PdfNumber newKey = new PdfNumber(i);
					i++;
					// pageMap maps each old source key to its new dest key. If the same old key
					// appears in two Nums arrays, the later one wins.
					pageMap.put(Integer.valueOf(oldKey.getInt()), newKey);
					PdfObject destVal = srcNums.getRaw(j + 1);
					PdfObject writtenVal = null;
					if (destVal instanceof PdfRef) {
						PdfRef destRef = (PdfRef) destVal;
						PdfObject destObj = destRef.resolve();
						writtenVal = c.copy(destRef, destObj, copied);
					} else if (destVal instanceof PdfStream) {
						c.copyReferenced(destVal, copied);
						writtenVal = ((PdfStream) destVal).getCopy();
					} else if (destVal != null) {
						writtenVal = c.copy(null, destVal, copied);
					}
					destNums.add(newKey);
					destNums.add(writtenVal);
				}
			}
		}
		// Only a newly added kid has Limits here. Its upper limit becomes the last key assigned:
		// keys 10 to 14 leave i at 15, so Limits become [10, 14] and 15 is returned.
		PdfArray destLimits = (PdfArray) destParentTree.get("Limits");
		if (destLimits != null)
			destLimits.add(new PdfNumber(i - 1));

		// One past the last assigned key, stored as ParentTreeNextKey.
		return i;
	}

	private static void collectNumsArrays(PdfDictionary numberTree, List<PdfArray> numArrays) throws PDFException {
		// Nums takes precedence: a node with both Nums and Kids contributes only its Nums.
		PdfArray nums = (PdfArray) numberTree.get("Nums");
		if (nums != null) {
			numArrays.add(nums);
			return;
		}
		PdfArray kids = (PdfArray) numberTree.get("Kids");
		if (kids == null)
			return;
		for (int i = 0; i < kids.size(); i++) {
			collectNumsArrays((PdfDictionary) kids.get(i), numArrays);
		}
	}

	private static void remapStructParents(PdfArray destPages, Map<Integer, PdfNumber> pageMap) throws PDFException {
		// Tracks indirect XObjects already remapped. A shared form reached from several pages
		// would otherwise be mapped twice, turning old key to new key to some unrelated key. It
		// also stops endless recursion through cyclic Resources. Direct XObject dictionaries are
		// not tracked.
		Set<PdfRef> remappedXObjects = new HashSet<PdfRef>();
		
		for (int i = 0; i < destPages.size(); i++) {
			PdfDictionary destPageDict = (PdfDictionary) destPages.get(i);
			PdfNumber structParents = (PdfNumber) destPageDict.get("StructParents");
			if (structParents != null) {
				// Pages whose key is not in pageMap lose their StructParents entry.
				PdfNumber newStructParents = pageMap.get(Integer.valueOf(structParents.getInt()));
				if (newStructParents == null) {
					destPageDict.remove("StructParents");
				} else {
					destPageDict.put("StructParents", newStructParents);
				}
			}

			PdfArray annots = (PdfArray) destPageDict.get("Annots");

			if (annots != null) {
				for (int j = 0; j < annots.size(); j++) {
					PdfDictionary annot = (PdfDictionary) annots.get(j);
					// Annotations use the singular StructParent key.
					PdfNumber annotStructParents = (PdfNumber) annot.get("StructParent");
					if (annotStructParents != null) {
						PdfNumber newAnnotStructParents = pageMap.get(Integer.valueOf(annotStructParents.getInt()));
						if (newAnnotStructParents == null) {
							annot.remove("StructParent");
						} else {
							annot.put("StructParent", newAnnotStructParents);
						}
					}
				}
			}
			// Check xobjects 
			PdfDictionary pageResources = (PdfDictionary) destPageDict.get("Resources");
			if (pageResources != null)
				remapXObjectStructParents(pageResources, pageMap, remappedXObjects);
		}

	}

	private static void remapXObjectStructParents(PdfDictionary ancestorXObjectResources,
			Map<Integer, PdfNumber> pageMap, Set<PdfRef> remappedXObjects) throws PDFException {
		PdfDictionary xobjects = (PdfDictionary) ancestorXObjectResources.get("XObject");
		if (xobjects == null)
			return;
		for (Enumeration<String> e = xobjects.keys(); e.hasMoreElements();) {
			PdfObject xObjectObj = xobjects.getRaw(e.nextElement());
			PdfDictionary xObjectDict = null;
			if (xObjectObj instanceof PdfRef) {
				PdfRef xObjRef = (PdfRef) xObjectObj;
				if (!remappedXObjects.contains(xObjRef)) {
					remappedXObjects.add(xObjRef);
					xObjectDict = (PdfDictionary) xObjRef.resolve();
				}
			} else if (xObjectObj instanceof PdfDictionary) {
				xObjectDict = (PdfDictionary) xObjectObj;
			}
			if (xObjectDict != null) {
				PdfNumber xobjectStructParent = (PdfNumber) xObjectDict.get("StructParent");
				if (xobjectStructParent != null) {
					PdfNumber newXobjectStructParent = pageMap.get(Integer.valueOf(xobjectStructParent.intValue()));
					if (newXobjectStructParent == null) {
						xObjectDict.remove("StructParent");
					} else {
						xObjectDict.put("StructParent", newXobjectStructParent);
					}
				}
				// XObjects may also have a StructParents entry.
				PdfNumber xobjectStructParents = (PdfNumber) xObjectDict.get("StructParents");
				if (xobjectStructParents != null) {
					PdfNumber newXobjectStructParents = pageMap.get(Integer.valueOf(xobjectStructParents.intValue()));
					if (newXobjectStructParents == null) {
						xObjectDict.remove("StructParents");
					} else {
						xObjectDict.put("StructParents", newXobjectStructParents);
					}
				}
				// Now recursively process the resources for the XObject
				PdfDictionary objectResources = (PdfDictionary) xObjectDict.get("Resources");
				if (objectResources != null)
					remapXObjectStructParents(objectResources, pageMap, remappedXObjects);
			}
		}
	}

	private static void mergeRoleMaps(PdfDictionary destRoot, PdfDictionary srcRoot, ObjectCopier c,
			Hashtable<PdfObject, PdfRef> copied) throws PDFException {
		// if the source doesn't have one there's nothing to do.
		PdfDictionary srcRoleMap = (PdfDictionary) srcRoot.get("RoleMap");
		if (srcRoleMap != null) {
			// If the dest doesn't have one, then copy the srcRoleMap over to the dest.
			PdfDictionary destRoleMap = (PdfDictionary) destRoot.get("RoleMap");
			// A dest without a RoleMap takes a copy of the source one.
			if (destRoleMap == null) {
				PdfObject srcRoleMapCopy = c.copy(srcRoleMap.getRef(), srcRoleMap, copied);
				destRoot.put("RoleMap", srcRoleMapCopy);
				return;
			} else {
				// copyReferenced runs on the source role map before its values are put into the
				// dest role map.
				c.copyReferenced(srcRoleMap, copied);
				// now check for conflicts, and merge the rolemaps.
				for (Enumeration<String> e = srcRoleMap.keys(); e.hasMoreElements();) {
					String role = e.nextElement();
					if (null == destRoleMap.get(role))
						destRoleMap.put(role, srcRoleMap.get(role));
					else {
						PdfObject destRoleMapping = destRoleMap.get(role);
						PdfObject srcRoleMapping = srcRoleMap.get(role);
						// On conflict the dest mapping is kept and a warning is logged.
						if (!destRoleMapping.equals(srcRoleMapping)) {
							final String msg = "RoleMaps contain conflicting values for role " + role
									+ ". Dest value is " + destRoleMapping + " and Source value is " + srcRoleMapping
									+ ". Ignoring source value";
							Log.warning(msg);
						}
					}
				}
			}
		}
	}
}
