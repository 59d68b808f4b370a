/*
 * Checks PageLabels against a number tree held in a Nums array: labels computed from style, prefix
 * and start number, and look-up from a label back to a page index. Inserting or removing pages and
 * adding a labelled range change the same dictionary, so a fresh PageLabels built on it reads the
 * changed labels.
 */
package com.solvalio.pdf.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;

import org.junit.jupiter.api.Test;

/**
 * Page labels read from a number tree, kept in step when pages move, and written back.
 */
public class PageLabelsTest {
	/** Pages 0-2 numbered i, ii, iii; from page 3 "A-2", "A-3"... */
	static PdfDictionary labels() {
		// S r is lower-case roman numerals; with no St the range counts from 1.
		PdfDictionary roman = new PdfDictionary();
		roman.put("S", new PdfName("r"));
		PdfDictionary appendix = new PdfDictionary();
		appendix.put("S", new PdfName("D"));
		appendix.put("P", new PdfByteString("A-"));
		// St 2 makes page 3, the first page of this range, show A-2.
		appendix.put("St", new PdfInteger(2));
		PdfArray nums = new PdfArray();
		nums.add(new PdfInteger(0));
		nums.add(roman);
		nums.add(new PdfInteger(3));
		nums.add(appendix);
		PdfDictionary dict = new PdfDictionary();
		dict.put("Nums", nums);
		return dict;
	}

	@Test
	public void readsStylesPrefixesAndStart() throws Exception {
		PageLabels labels = new PageLabels(labels(), 6);
		assertEquals("i", labels.getLabel(0));
		assertEquals("iii", labels.getLabel(2));
		assertEquals("A-2", labels.getLabel(3));
		// Page 5 is two past the range start, so 2 + 2 gives A-4.
		assertEquals("A-4", labels.getLabel(5));
		assertEquals(4, labels.getPageIndex("A-3"));
		assertEquals(-1, labels.getPageIndex("xx"));
	}

	@Test
	public void insertedAndRemovedPagesKeepTheOtherLabels() throws Exception {
		PdfDictionary dict = labels();
		PageLabels labels = new PageLabels(dict, 6);
		// The new page at index 1 falls inside the roman range, so that range grows by one and the
		// appendix range now starts at page 4.
		labels.insertPage(1);
		assertEquals("iv", labels.getLabel(3));
		assertEquals("A-2", labels.getLabel(4));
		labels.removePage(0);
		// Removing the first two of the seven pages leaves i and ii, then the appendix from page
		// 2.
		labels.removePage(0);
		assertEquals("ii", labels.getLabel(1));
		assertEquals("A-2", labels.getLabel(2));
		// the written number tree gives the same labels
		assertEquals("A-2", new PageLabels(dict, 5).getLabel(2));
	}

	@Test
	public void addedRangeEndsWhereThePreviousLabelsResume() throws Exception {
		PdfDictionary dict = labels();
		PageLabels labels = new PageLabels(dict, 6);
		// Pages 1 and 2 get upper-case letters with prefix P from 1, so PA and PB; page 0 keeps i
		// and page 3 keeps A-2.
		labels.addRange(new int[] { 1, 2 }, "A", "P", 1);
		PageLabels reread = new PageLabels(dict, 6);
		assertEquals("i", reread.getLabel(0));
		assertEquals("PA", reread.getLabel(1));
		assertEquals("PB", reread.getLabel(2));
		assertEquals("A-2", reread.getLabel(3));
	}
}
