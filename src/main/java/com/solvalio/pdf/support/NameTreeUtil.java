/*
 * Reads and edits PDF name trees. A leaf holds a sorted Names array of byte-string keys
 * alternating with values, an inner node holds Kids, and non-root nodes carry Limits with their
 * lowest and highest key. lookupName and removeName skip nodes whose Limits exclude the name, then
 * scan Names or recurse into Kids. insertName walks down to one leaf and widens Limits on the way
 * back. mergeNameTrees uses lookupName to find clashes, renames with numeric suffixes, then
 * inserts. compareNames gives the order for all of them. Entries are cast directly, so a node of
 * another shape throws ClassCastException.
 */
package com.solvalio.pdf.support;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfArray;

import java.util.Hashtable;
import java.util.Vector;

/**
 * NameTreeUtil provides several utility methods for parsing and manipulating PDF nametrees
 * 
 */
public class NameTreeUtil {

	/**
	 * Temporary convenience object for tracking the parent tree level of the current tree level
	 *
	 */
	private static class TreeLevel {
		/**
		 * The node this level stands for.
		 */
		private PdfDictionary dictionary;
		/**
		 * Null only for the root level that putName or mergeNameTrees creates; insertName reads it
		 * to decide whether a new leaf gets Limits.
		 */
		private TreeLevel parent;

		private TreeLevel(PdfDictionary dictionary, TreeLevel parent) {
			this.dictionary = dictionary;
			this.parent = parent;
		}

		private PdfDictionary getDictionary() {
			return dictionary;
		}

		private TreeLevel getParent() {
			return parent;
		}
	}

	/**
	 * XFA forms typically insert a XFACheck script that looks for and prevents non XFA clients from modifying form data. This script should be removed in the
	 * event that the document is converted from XFA to AcroForm
	 * 
	 * @param namesDict
	 *            Dictionary containing the names entry
	 * @return true if the script was found and removed, false otherwise
	 * @throws PDFException
	 */
	public static boolean removeXfaCheck(PdfDictionary namesDict) throws PDFException {
		// A Names entry that is missing or not a dictionary, or one without a JavaScript
		// dictionary, gives false.
		PdfObject names = namesDict.getResolved("Names"); //$NON-NLS-1$
		if (names != null && names instanceof PdfDictionary) {
			PdfDictionary javascriptDict = (PdfDictionary) names;
			PdfObject js = javascriptDict.getResolved("JavaScript"); //$NON-NLS-1$
			if (js != null && js instanceof PdfDictionary)
				return removeXfaCheckFromNames((PdfDictionary) js);
		}

		return false;
	}

	/**
	 * 
	 * @param jsDict
	 *            Dictionary that should have the kids or names entry
	 * @return true if it was found and removed, false otherwise
	 * @throws PDFException
	 */
	public static boolean removeXfaCheckFromNames(PdfDictionary jsDict) throws PDFException {
		// Names is cast straight to PdfArray, so an entry of another type throws
		// ClassCastException.
		PdfArray names = (PdfArray) jsDict.getResolved("Names"); //$NON-NLS-1$
		if (names != null) {
			// The Names array alternates key and value, so i steps by 2 over the keys only.
			for (int i = 0; i < names.size(); i += 2) {
				PdfObject scriptName = names.getResolved(i);
				if (scriptName != null && scriptName instanceof PdfObject) {
					// For example, a key "!ADBE_XFACheck" lowercases to "!adbe_xfacheck" and
					// matches both the prefix and the suffix.
					String scriptNameStr = ((PdfObject) scriptName).getString().toLowerCase();
					String scriptToLookFor = "!adbe";
					String scriptToLookFor2 = "xfacheck";
					// The match is on the lowercased name. Only the first match is removed: first
					// the key, then the value that has shifted down into index i.
					if (scriptNameStr.startsWith(scriptToLookFor) && scriptNameStr.endsWith(scriptToLookFor2)) {
						// found it. Remove the script

						// removes script name
						names.remove2(i);
						// removes reference to script
						if (names.size() > i)
							names.remove2(i);

						return true;
					}
				}
			}
		} else {
			// Kids is searched only when there is no Names array. The search is depth first and
			// stops at the first removal.
			PdfArray kids = (PdfArray) jsDict.getResolved("Kids"); //$NON-NLS-1$
			if (kids != null) {
				for (int i = 0; i < kids.size(); i++) {
					// Each kid is cast to a dictionary and searched by the same Names-or-Kids
					// rule.
					PdfDictionary kidDict = (PdfDictionary) kids.getResolved(i);
					if (removeXfaCheckFromNames(kidDict))
						return true;
				}
			}
		}

		return false;
	}

	/**
	 * Removes the specified name/value pair from the tree
	 * 
	 * @param parentDictionary
	 *            Dictionary containing the kids or names paired array
	 * @param name
	 *            Name to remove
	 * @return True if the name was found and removed, false otherwise
	 * @throws PDFException
	 */
	public static boolean removeName(PdfDictionary parentDictionary, String name) throws PDFException {
		// The name becomes a byte string once, so every comparison below goes through
		// compareNames.
		PdfByteString nameKey = new PdfByteString(name);

		// Limits holds the subtree's lowest and highest keys in byte order. A name outside that
		// range cannot be below this node, so the subtree is skipped.
		PdfArray limits = (PdfArray) parentDictionary.getResolved("Limits"); //$NON-NLS-1$
		if (limits != null) {
			PdfByteString key1 = (PdfByteString) limits.getResolved(0);
			PdfByteString key2 = (PdfByteString) limits.getResolved(1);

			if (NameTreeUtil.compareNames(nameKey, key1) < 0 || NameTreeUtil.compareNames(nameKey, key2) > 0)
				return false;
		}

		PdfArray names = (PdfArray) parentDictionary.getResolved("Names"); //$NON-NLS-1$
		if (names != null) {
			for (int i = 0; i < names.size(); i += 2) {
				// Keys are matched by their bytes through compareNames, not by decoded text.
				PdfByteString key = (PdfByteString) names.getResolved(i);
				if (compareNames(nameKey, key) == 0) {
					// found it. remove the name/value pair

					// removes name key
					names.remove2(i);
					// removes name value
					names.remove2(i);

					// When the last pair is removed, Names and Limits are dropped, which can leave
					// the node empty for the parent to discard. Otherwise, if the removed pair was
					// last, index i now equals the size. For example, removing c from
					// [a,1,b,2,c,3] leaves size 4 at i 4, so the upper limit becomes b at index 2.
					if (names.size() == 0) {
						// this is the last name in the array, so remove the array
						parentDictionary.removeExact("Names"); //$NON-NLS-1$
						if (limits != null)
							parentDictionary.removeExact("Limits"); //$NON-NLS-1$
					} else {
						// adjust the limits
						if (limits != null && i == 0)
							limits.set(0, names.get(0));
						else if (limits != null && i == names.size())
							limits.set(1, names.get(i - 2));
					}

					return true;
				}
			}
		} else {
			// Without Names, the kids are tried in order, and each one skips itself at once if its
			// own Limits exclude the name.
			PdfArray kids = (PdfArray) parentDictionary.getResolved("Kids"); //$NON-NLS-1$
			if (kids != null) {
				for (int i = 0; i < kids.size(); i++) {
					PdfDictionary kid = (PdfDictionary) kids.getResolved(i);
					// The recursion returns true only after a pair was removed somewhere below,
					// and the loop stops at the first such kid.
					if (removeName(kid, name)) {
						// Only a kid with no entries left is dropped, and later kids shift down
						// one index.
						if (kid.size() == 0) {
							// Kid dictionary is now empty so remove it
							kids.remove2(i);
						}

						if (kids.size() == 0) {
							// this is the last child, so remove the kids array
							parentDictionary.removeExact("Kids"); //$NON-NLS-1$
							if (limits != null)
								parentDictionary.removeExact("Limits"); //$NON-NLS-1$
						} else {
							// adjust this node's limits
							if (limits != null && i == 0 && NameTreeUtil.compareNames(nameKey, (PdfByteString) limits.getResolved(0)) == 0) {
								// The new bound is read from the edge kid's own Names array, or
								// from its Limits when that kid is an intermediate node.
								PdfDictionary firstChild = (PdfDictionary) kids.getResolved(0);
								// The kid now at index 0 is either the same kid with fewer names
								// or, if it was dropped, its old neighbour. The bound moves only
								// when the removed name was the lower limit.
								PdfArray firstChildNames = (PdfArray) firstChild.getResolved("Names"); //$NON-NLS-1$
								if (firstChildNames != null)
									limits.set(0, firstChildNames.get(0));
								else
									limits.set(0, ((PdfArray) firstChild.getResolved("Limits")).get(0)); //$NON-NLS-1$
							} else if (limits != null && i == kids.size() && NameTreeUtil.compareNames(nameKey, (PdfByteString) limits.getResolved(1)) == 0) {
								// i can equal the size only when the kid at i was last and was
								// dropped, so the new upper bound comes from the kid that is now
								// last.
								PdfDictionary lastChild = (PdfDictionary) kids.getResolved(i - 1);
								PdfArray lastChildNames = (PdfArray) lastChild.getResolved("Names"); //$NON-NLS-1$
								// size() - 2 is the last key, because the array ends with that
								// key's value.
								if (lastChildNames != null)
									limits.set(1, lastChildNames.get(lastChildNames.size() - 2));
								else
									limits.set(1, ((PdfArray) lastChild.getResolved("Limits")).get(1)); //$NON-NLS-1$
							}
						}
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Gets the value for the specified name in the tree
	 * 
	 * @param namesDictionary
	 *            Dictionary which should have either the kids or names paired array
	 * @param name
	 *            Name value to get
	 * @return Value for the name provided or null if the name wasn't found
	 * @throws PDFException
	 */
	public static PdfObject lookupName(PdfDictionary namesDictionary, String name) throws PDFException {
		PdfByteString nameKey = new PdfByteString(name);

		// This is the same Limits check as removeName. With Limits [b, m], "a" and "z" return null
		// without reading Names or Kids.
		PdfArray limits = (PdfArray) namesDictionary.getResolved("Limits"); //$NON-NLS-1$
		if (limits != null) {
			PdfByteString key1 = (PdfByteString) limits.getResolved(0);
			PdfByteString key2 = (PdfByteString) limits.getResolved(1);

			if (NameTreeUtil.compareNames(nameKey, key1) < 0 || NameTreeUtil.compareNames(nameKey, key2) > 0)
				return null;
		}

		PdfArray namesValuesArray = (PdfArray) namesDictionary.getResolved("Names"); //$NON-NLS-1$
		if (namesValuesArray != null) {
			for (int index = 0; index < namesValuesArray.size(); index += 2) {
				// Keys are read with getResolved and cast, while the matching value is taken with
				// get.
				PdfByteString key = (PdfByteString) namesValuesArray.getResolved(index);
				// The first match wins, searching kids in array order.
				if (compareNames(nameKey, key) == 0)
					return namesValuesArray.get(index + 1);
			}
		} else {
			PdfArray kidsArray = (PdfArray) namesDictionary.getResolved("Kids"); //$NON-NLS-1$
			if (kidsArray != null) {
				for (int kidIndex = 0; kidIndex < kidsArray.size(); kidIndex++) {
					PdfDictionary kid = (PdfDictionary) kidsArray.getResolved(kidIndex);
					// A kid returns null both when its Limits exclude the name and when no key
					// matches, so the search moves on to the next kid.
					PdfObject namedValue = lookupName(kid, name);
					if (namedValue != null)
						return namedValue;
				}
			}
		}

		return null;
	}

	/**
	 * Merges all names from one name tree into another
	 * 
	 * @param nameTree
	 *            Name tree to merge into
	 * @param namesToMerge
	 *            Names tree that we want to merge into nameTree
	 * @throws PDFException
	 */
	public static Hashtable<String, String> mergeNameTrees(PdfDictionary nameTree, PdfDictionary namesToMerge) throws PDFException {
		// Defaults to the balanced merge, which inserts every name into nameTree.
		return mergeNameTrees(nameTree, namesToMerge, true);
	}

	public static Hashtable<String, String> mergeNameTrees(PdfDictionary nameTree, PdfDictionary namesToMerge, boolean bBalancedMerge) throws PDFException {
		// Maps each original name to its new name. If the same name is renamed again later, the
		// later mapping overwrites the earlier one.
		Hashtable<String, String> renamedValues = new Hashtable<String, String>(); // Value records parent value mapped to renamed value

		PdfArray mergeNames = (PdfArray) namesToMerge.getResolved("Names"); //$NON-NLS-1$
		if (mergeNames != null) {
			// A trailing key without a value is skipped.
			for (int i = 0; i + 1 < mergeNames.size(); i += 2) {
				// Keys are read as text and values are taken with get. The possibly renamed name
				// is what gets stored.
				String name = ((PdfByteString) mergeNames.getResolved(i)).getText();
				PdfObject value = mergeNames.get(i + 1);
				String newName = name;

				// suffix counts up from 0, so the first rename appends "_0".
				int suffix = 0;
				boolean isRenamed = false;
				// Suffixes are tried in order until no match remains in the target. For example,
				// if "Doc" and "Doc_0" exist, the name becomes "Doc_1".
				while (NameTreeUtil.lookupName(nameTree, newName) != null) {
					newName = name + "_" + suffix; //$NON-NLS-1$
					suffix++;
					isRenamed = true;
				}

				// Only the balanced path inserts into nameTree. The other path renames the key in
				// the source array in place and leaves nameTree unchanged here.
				if (bBalancedMerge)
					NameTreeUtil.insertName(new NameTreeUtil.TreeLevel(nameTree, null), newName, value);
				else
					mergeNames.set(i, new PdfByteString(newName));

				// A name kept as it was is not recorded, so an empty table means no name was
				// changed.
				if (isRenamed)
					renamedValues.put(name, newName);
			}
		}

		// Source kids are merged after the source's own Names, depth first, into the same target,
		// and each kid's renames are folded into one table.
		PdfArray mergeKids = (PdfArray) namesToMerge.getResolved("Kids"); //$NON-NLS-1$
		if (mergeKids != null) {
			for (int i = 0; i < mergeKids.size(); i++) {
				Hashtable<String, String> subategroriesRenamed = mergeNameTrees(nameTree, (PdfDictionary) mergeKids.getResolved(i), bBalancedMerge);
				if (subategroriesRenamed != null)
					renamedValues.putAll(subategroriesRenamed);
			}
		}
		return renamedValues;
	}

	/**
	 * Inserts a name into the specified nametree at the root level
	 * 
	 * @param nameTree
	 *            Name tree dictionary (which should have a names or kids entry)
	 * @param name
	 *            Name to add
	 * @param value
	 *            Value to add with the specified name
	 * @throws PDFException
	 */
	public static void putName(PdfDictionary nameTree, String name, PdfObject value) throws PDFException {
		// The root level has no parent, so an empty root that becomes a leaf gets no Limits entry.
		NameTreeUtil.insertName(new NameTreeUtil.TreeLevel(nameTree, null), name, value);
	}

	/**
	 * Helper method for adding a name into a nametree. The name is placed in sorted order, descending into the first kid whose upper limit is not below the
	 * name (or the last kid), and the limits are updated on the way out
	 * 
	 * @param treeLevel
	 *            Current tree level
	 * @param name
	 *            Name to add
	 * @param value
	 *            Value to add with the specified name
	 * @throws PDFException
	 */
	private static void insertName(TreeLevel treeLevel, String name, PdfObject value) throws PDFException {
		// An equal key replaces the existing value. Otherwise the pair goes before the first
		// larger key, keeping the leaf sorted.
		PdfByteString nameKey = new PdfByteString(name);

		PdfDictionary namesDictionary = treeLevel.getDictionary();

		PdfArray names = (PdfArray) namesDictionary.getResolved("Names"); //$NON-NLS-1$
		if (names != null) {
			for (int index = 0; index < names.size(); index += 2) {
				PdfByteString key = (PdfByteString) names.getResolved(index);
				if (NameTreeUtil.compareNames(nameKey, key) == 0) {
					// An equal key keeps its position, so the Limits stay valid without change.
					names.set(index, nameKey);
					names.set(index + 1, value);
					return;
				} else if (NameTreeUtil.compareNames(nameKey, key) < 0) {
					names.insert(nameKey, index); // nameKey will be placed before key
					names.insert(value, index + 1); // value will be placed before key
					// Only an insert at index 0 changes the lower bound; an insert further in
					// leaves both limits as they were.
					if (index == 0) {
						PdfArray limits = (PdfArray) namesDictionary.getResolved("Limits"); //$NON-NLS-1$
						if (limits != null)
							limits.set(0, nameKey); // This nametree has a new lower bound. Update it
					}
					return;
				}
			}

			// nameKey goes at the end of the list
			names.add(nameKey);
			names.add(value);
			// The name sorts after every key in this leaf, so it becomes this node's upper bound.
			PdfArray limits = (PdfArray) namesDictionary.getResolved("Limits"); //$NON-NLS-1$
			if (limits != null)
				limits.set(1, nameKey); // This nametree has a new upper bound. Update it
		} else {
			// we are either dealing with a kids entry or own tree. No names

			PdfArray kids = (PdfArray) namesDictionary.getResolved("Kids"); //$NON-NLS-1$
			if (kids != null) {
				// For example, with kids whose Limits are [a, f] and [m, z], "h" goes to the
				// second kid, because h is above f but not above z. That kid puts h first and
				// lowers its own limit to h.
				for (int i = 0; i < kids.size(); i++) {
					PdfDictionary kid = (PdfDictionary) kids.getResolved(i);
					PdfArray kidLimits = (PdfArray) kid.getResolved("Limits"); //$NON-NLS-1$
					PdfByteString limitMax = (PdfByteString) kidLimits.getResolved(1);

					// The search descends into the first kid whose upper limit is not below the
					// name. This reads every kid's Limits entry, so each kid needs one.
					if (NameTreeUtil.compareNames(nameKey, limitMax) <= 0) {
						NameTreeUtil.insertName(new NameTreeUtil.TreeLevel(kid, treeLevel), name, value);

						// new node may have limits that fall below the current kid
						PdfArray limits = (PdfArray) namesDictionary.getResolved("Limits"); //$NON-NLS-1$
						// The name is at most this kid's upper limit, so only this node's lower
						// bound can change.
						if (limits != null && NameTreeUtil.compareNames(nameKey, (PdfByteString) limits.getResolved(0)) < 0)
							limits.set(0, nameKey); // This nametree has a new lower bound. Update it

						return;
					}
				}

				// default case, nameKey is falls after the last node in the kids list
				PdfDictionary kid = (PdfDictionary) kids.getResolved(kids.size() - 1);
				// The name is larger than every kid's upper limit. The recursive call raises the
				// last kid's own upper limit.
				NameTreeUtil.insertName(new NameTreeUtil.TreeLevel(kid, treeLevel), name, value);
				// With the kids above, "zz" lands in the last kid and becomes both that kid's
				// upper limit and this node's.
				PdfArray limits = (PdfArray) namesDictionary.getResolved("Limits"); //$NON-NLS-1$
				if (limits != null)
					limits.set(1, nameKey); // This nametree has a new upper bound. Update it
			} else {
				// we are in fact, a standalone tree node
				names = new PdfArray();
				// A node with neither Names nor Kids becomes a one-entry leaf. Its Limits starts
				// as [name, name] unless it is the root.
				namesDictionary.put("Names", names); //$NON-NLS-1$
				names.add(nameKey);
				names.add(value);

				if (treeLevel.getParent() != null) {
					PdfArray limits = new PdfArray();
					limits.add(nameKey);
					limits.add(nameKey);
					namesDictionary.put("Limits", limits); //$NON-NLS-1$
				}

			}
		}
	}

	/**
	 * Compares the bytes of two PDF strings. This behaves like String.compareTo, result < 0 key1 comes first, result == 0 the strings are equal, result > 0 key2
	 * comes first. A null key comes before a non-null key.
	 * 
	 * @param key1
	 *            First key
	 * @param key2
	 *            Second key
	 * @return -1, 0 or 1
	 */
	public static int compareNames(PdfByteString key1, PdfByteString key2) {
		// Two null keys compare equal, and a single null key sorts first.
		if (key1 == null && key2 == null)
			return 0;
		else if (key1 == null && key2 != null)
			return -1;
		else if (key1 != null && key2 == null)
			return 1;

		// A null key, or a key with null bytes, sorts before a non-null one.
		byte[] key1Bytes = key1.getBytes();
		byte[] key2Bytes = key2.getBytes();

		if (key1Bytes == null && key2Bytes == null)
			return 0;
		else if (key1Bytes == null && key2Bytes != null)
			return -1;
		else if (key1Bytes != null && key2Bytes == null)
			return 1;

		// Bytes are compared only up to the shorter length. "ab" and "ac" differ at index 1, so
		// "ab" comes first.
		int minSize = Math.min(key1Bytes.length, key2Bytes.length);

		for (int i = 0; i < minSize; i++) {
			// Bytes compare unsigned, so 0xE9 counts as 233 and sorts after all ASCII bytes.
			int byte1 = key1Bytes[i] & 0xff;
			int byte2 = key2Bytes[i] & 0xff;
			if (byte1 < byte2)
				return -1;
			if (byte1 > byte2)
				return 1;
		}

		// When one key is a prefix of the other, the shorter key comes first, so "ab" sorts before
		// "abc".
		if (key1Bytes.length < key2Bytes.length)
			return -1;
		else if (key1Bytes.length > key2Bytes.length)
			return 1;
		else
			return 0;
	}

	/**
	 * Collects all name/value pairs into a Vector of Strings containing just the names
	 * 
	 * @param nameList
	 *            Named list to build
	 * @param nameDict
	 *            Dictionary containing the "Names" or "Kids" array
	 * @throws PDFException
	 */
	public static void collectNames(Vector<String> nameList, PdfDictionary nameDict) throws PDFException {
		// Keys are added with getString in tree order, depth first. Duplicates are kept, and
		// nameList is never cleared.
		PdfArray names = (PdfArray) nameDict.getResolved("Names"); //$NON-NLS-1$
		// Names and Kids are both read here. A trailing unpaired key is ignored.
		if (names != null && names.size() > 0)
			for (int j = 0; j < names.size() - 1; j += 2)
				nameList.add(names.getResolved(j).getString());

		// Kids are read even when Names exists, unlike lookupName and removeName.
		PdfArray kids = (PdfArray) nameDict.getResolved("Kids"); //$NON-NLS-1$
		if (kids != null && kids.size() > 0)
			for (int i = 0; i < kids.size(); i++)
				NameTreeUtil.collectNames(nameList, (PdfDictionary) kids.getResolved(i));
	}
}
