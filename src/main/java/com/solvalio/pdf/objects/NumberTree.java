package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.support.ObjectTypeException;

import java.util.Map;
import java.util.TreeMap;

/**
 * Reads and appends entries of a PDF number tree. Intermediate nodes hold Kids with Limits, and
 * leaf nodes hold Nums key/value pairs.
 */
public class NumberTree {

	/**
	 * the root dictionary
	 */
	private PdfDictionary root;

	
	/**
	 * @param root
	 *            the root dictionary of the number tree
	 */
	public NumberTree(PdfDictionary root) {
		if (root == null)
			throw new IllegalArgumentException("root dictionary must not be "
					+ "null");
		this.root = root;
	}

	/**
	 * Finds the value associated with the given key within this number tree
	 * 
	 * @param key
	 *            the key to be found
	 * @return the objected associated with the key
	 * @throws PDFException
	 */
	public PdfObject findValue(int key) throws PDFException {
		return findValueIn(root, key);
	}

	/**
	 * Finds the value associated with the given key, in the given node of the
	 * number tree
	 * 
	 * @param node
	 *            The root node to be searched
	 * @param key
	 *            the key to be found
	 * @return the objected associated with the key
	 * @throws PDFException
	 */
	private PdfObject findValueIn(PdfDictionary node, int key)
			throws PDFException {

		// The search descends into the first kid whose integer Limits contain the key, with both
		// ends inclusive; Limits [10 20] matches key 20. Kids without two integer limits are
		// skipped.
		PdfObject kids = node.getResolved("kids");
		if (kids instanceof PdfArray) {
			PdfArray array = (PdfArray) kids;
			for (int i = 0; i < array.size(); i++) {
				PdfObject entry = array.getResolved(i);
				if (entry instanceof PdfDictionary) {
					PdfDictionary dict = (PdfDictionary) entry;
					PdfObject limits = dict.getResolved("Limits");
					if (limits instanceof PdfArray) {
						PdfArray limitsArray = (PdfArray) limits;
						if (limitsArray.size() > 1) {
							PdfObject min = limitsArray.getResolved(0);
							PdfObject max = limitsArray.getResolved(1);
							if (min instanceof PdfInteger
									&& max instanceof PdfInteger) {
								PdfInteger minInt = (PdfInteger) min;
								PdfInteger maxInt = (PdfInteger) max;
								if (key >= minInt.getValue()
										&& key <= maxInt.getValue()) {
									// The first matching kid's result is returned even if it is
									// null; no other kid is tried.
									return findValueIn(dict, key);
								}
							}
						}
					}
				}
			}
		} else {
			PdfObject nums = node.getResolved("nums");
			if (nums instanceof PdfArray) {
				PdfArray array = (PdfArray) nums;
				// Stopping at size - 1 ignores a trailing unpaired entry. With 5 entries, keys at
				// 0 and 2 are checked and index 4 is skipped.
				for (int i = 0; i < array.size() - 1; i += 2) {
					PdfObject o = array.getResolved(i);
					if (!(o instanceof PdfInteger))
						throw new PDFException("invalid number tree");
					PdfInteger k = (PdfInteger) o;
					if (k.getValue() == key) {
						return array.getResolved(i + 1);
					}
				}
			} else {
				// A node with neither a kids array nor a nums array is rejected.
				throw new PDFException("invalid number tree");
			}
		}
		return null;
	}

	/**
	 * Inserts the given key/value into this number tree.
	 * 
	 * @param value
	 *            value to be inserted
	 * @param key
	 *            the key
	 * @throws PDFException
	 */
	public void insert(PdfObject value, int key) throws PDFException {
		insertInto(root, value, key);
	}

	/**
	 * Inserts the given key value pair into the given node. Nodes with kids
	 * are left unchanged.
	 * 
	 * @param node
	 *            the tree node where to insert
	 * @param value
	 *            the value to be inserted
	 * @param key
	 *            the key
	 * @throws PDFException
	 */
	private void insertInto(PdfDictionary node, PdfObject value, int key)
			throws PDFException {
		// Only leaf nodes accept entries. The pair is appended without sorting or a duplicate
		// check, so findValue returns the first copy of a key and toMap keeps the last.
		if (!(node.getResolved("Kids") instanceof PdfArray)) {
			// A Nums entry that is not an array raises a ClassCastException.
			PdfArray nums = (PdfArray) node.getResolved("Nums");
			if (nums == null) {
				nums = new PdfArray();
				node.put("Nums", nums);
			}
			nums.add(new PdfInteger(key));
			nums.add(value);
		}
	}

	/**
	 * Converts this number tree to a map.
	 * 
	 * @return the map representation
	 * @throws PDFException
	 * @throws ObjectTypeException
	 */
	public Map<Integer, PdfObject> toMap() throws PDFException,
			ObjectTypeException {
		// The TreeMap sorts keys ascending, and a later duplicate key overwrites an earlier one.
		Map<Integer, PdfObject> map = new TreeMap<Integer, PdfObject>();
		collectEntries(root, map);
		return map;
	}

	/**
	 * Adds all the entries under the given node to the map
	 * 
	 * @throws PDFException
	 * @throws ObjectTypeException
	 */
	private void collectEntries(PdfDictionary node, Map<Integer, PdfObject> map)
			throws PDFException, ObjectTypeException {
		// Every kid is visited whatever its Limits.
		PdfArray kids = node.getAs("kids", PdfArray.class);
		if (kids != null) {
			for (int i = 0; i < kids.size(); i++)
				collectEntries(kids.getAs(i, PdfDictionary.class), map);
		} else {
			PdfArray nums = node.getAs("nums", PdfArray.class);
			if (nums != null) {
				// A trailing unpaired entry is ignored.
				for (int i = 0; i < nums.size() - 1; i += 2) {
					int key = nums.getAs(i, PdfInteger.class).intValue();
					PdfObject value = nums.getResolved(i + 1);

					map.put(key, value);
				}
			}
		}
	}
}
