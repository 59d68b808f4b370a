/*
 * Drives NameTreeUtil on name trees held in plain dictionaries. Names put in any order come back
 * sorted, can be looked up and removed, and compare so that a prefix sorts first. Merging one tree
 * into another gives a clashing name a new name in the target and reports each such rename in the
 * returned table.
 */
package com.solvalio.pdf.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * Name trees: sorted insertion, look-up, removal and merging with renames.
 */
public class NameTreeUtilTest {
	@Test
	public void namesStaySortedAndCanBeRemoved() throws Exception {
		PdfDictionary tree = new PdfDictionary();
		NameTreeUtil.putName(tree, "b", new PdfInteger(2));
		NameTreeUtil.putName(tree, "c", new PdfInteger(3));
		// "a" is put last but comes back first, so insertion keeps the names sorted.
		NameTreeUtil.putName(tree, "a", new PdfInteger(1));
		Vector<String> names = new Vector<String>();
		NameTreeUtil.collectNames(names, tree);
		assertEquals("[a, b, c]", names.toString());
		assertEquals(2, NameTreeUtil.lookupName(tree, "b").intValue());
		assertTrue(NameTreeUtil.removeName(tree, "b"));
		// After removal the look-up gives null.
		assertNull(NameTreeUtil.lookupName(tree, "b"));
		// A name that is a prefix of another sorts before it.
		assertTrue(NameTreeUtil.compareNames(new PdfByteString("ab"), new PdfByteString("abc")) < 0);
	}

	@Test
	public void mergingRenamesClashingNames() throws Exception {
		PdfDictionary target = new PdfDictionary();
		NameTreeUtil.putName(target, "x", new PdfInteger(1));
		PdfDictionary source = new PdfDictionary();
		NameTreeUtil.putName(source, "x", new PdfInteger(2));
		NameTreeUtil.putName(source, "y", new PdfInteger(3));
		// The source's x clashes with the target's x, so it goes in as x_0 and the table maps x to
		// x_0; y does not clash and keeps its name.
		Hashtable<String, String> renamed = NameTreeUtil.mergeNameTrees(target, source);
		assertEquals("x_0", renamed.get("x"));
		assertEquals(2, NameTreeUtil.lookupName(target, "x_0").intValue());
		assertEquals(3, NameTreeUtil.lookupName(target, "y").intValue());
	}
}
