/*
 * Reads a document's page-label ranges from a number tree, answers label and page lookups from
 * them, and keeps them in step as pages are added, removed or moved. The constructor loads the
 * ranges once. Each edit changes the in-memory ranges and then calls write, which replaces the
 * dictionary's tree with one flat Nums array. Lookups pick the last range that starts at or before
 * a page, so the ranges must stay in ascending start order; add keeps that order. pageCount bounds
 * label searches and decides which trailing ranges survive an edit.
 */
package com.solvalio.pdf.support;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.NumberTree;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;

import java.util.Map;
import java.util.Vector;

/**
 * The page labels of a document (the catalog's PageLabels number tree). Each range starts at a
 * page index and numbers its pages in a style (D decimal, R and r roman, A and a letters, or no
 * number) after a prefix, from a first number. Changes are written back to the dictionary as a
 * flat Nums array.
 */
public class PageLabels {
	/**
	 * The tree dictionary that write overwrites in place after every edit.
	 */
	private PdfDictionary labels;
	private Vector<LabelRange> ranges = new Vector<LabelRange>();
	private int pageCount;

	public PageLabels(PdfDictionary labels, int pageCount) throws PDFException {
		this.labels = labels;
		this.pageCount = pageCount;
		try {
			// Entries whose value is not a dictionary are skipped, so they are dropped on the next
			// write.
			for (Map.Entry<Integer, PdfObject> e : new NumberTree(labels).toMap().entrySet()) {
				if (e.getValue() instanceof PdfDictionary) {
					PdfDictionary d = (PdfDictionary) e.getValue();
					PdfObject style = d.getResolved("S");
					ranges.add(new LabelRange(e.getKey().intValue(), style == null ? null : style.asString(),
							d.getResolved("P") == null ? null : d.getResolved("P").asString(), CharUtils.getInt(d.getResolved("St"), 1)));
				}
			}
		} catch (ObjectTypeException x) {
			throw new PDFException("Invalid page labels.", x);
		}
	}

	/**
	 * One range of page labels.
	 */
	public static class LabelRange {
		private int start;
		private String style;
		private String prefix;
		private int firstNumber;

		public LabelRange(int start, String style, String prefix, int firstNumber) {
			this.start = start;
			this.style = style;
			this.prefix = prefix;
			this.firstNumber = firstNumber;
		}

		public int getStart() {
			return start;
		}

		public String getStyle() {
			return style;
		}

		public String getPrefix() {
			return prefix;
		}

		public int getFirstNumber() {
			return firstNumber;
		}

		String getLabel(int index) {
			String label = prefix == null ? "" : prefix;
			// Pages count on from the range start, e.g. start 4, firstNumber 1, index 6 gives n =
			// 3, and style "r" then yields prefix + "iii"; a null or unknown style yields only the
			// prefix.
			int n = firstNumber + index - start;
			if ("D".equals(style))
				label += n;
			else if ("R".equals(style))
				label += roman(n);
			else if ("r".equals(style))
				label += roman(n).toLowerCase();
			else if ("A".equals(style))
				label += letters(n);
			else if ("a".equals(style))
				label += letters(n).toLowerCase();
			return label;
		}
	}

	/**
	 * The range that holds the page, or null when no range starts at or before it.
	 */
	public LabelRange getLabelRange(int index) {
		LabelRange found = null;
		for (LabelRange r : ranges) {
			// Every match overwrites the last one, so with ascending starts the result is the
			// closest range at or before the page.
			if (r.start <= index)
				found = r;
		}
		return found;
	}

	/**
	 * The label of the page; pages before the first range are numbered from 1.
	 */
	public String getLabel(int index) {
		LabelRange r = getLabelRange(index);
		// With no range before it, page index 0 gets "1".
		return r == null ? Integer.toString(index + 1) : r.getLabel(index);
	}

	/**
	 * The index of the first page with this label, or -1.
	 */
	public int getPageIndex(String label) {
		// Calls getLabel for each page, and each call scans every range. When a label repeats, the
		// lowest index wins.
		for (int i = 0; i < pageCount; i++) {
			if (getLabel(i).equals(label))
				return i;
		}
		return -1;
	}

	/**
	 * Labels the given pages (from the lowest to the highest index) with a new range. The pages
	 * after them keep the labels they had.
	 */
	public void addRange(int[] pages, String style, String prefix, int firstNumber) throws PDFException {
		if (pages == null || pages.length == 0)
			return;
		// Only the lowest and highest index matter, so pages between them that are not in the
		// array are relabeled too.
		int first = pages[0], last = pages[0];
		for (int p : pages) {
			first = Math.min(first, p);
			last = Math.max(last, p);
		}
		// Taken before any range is removed, so the pages after the new range can keep their old
		// numbers.
		LabelRange after = getLabelRange(last + 1);
		// Walks backwards so removals don't shift the indices still to be visited. A range
		// starting exactly at last + 1 is removed too and rebuilt below with the same numbering.
		for (int i = ranges.size() - 1; i >= 0; i--) {
			if (ranges.get(i).start >= first && ranges.get(i).start <= last + 1)
				ranges.remove(i);
		}
		add(new LabelRange(first, style, prefix, firstNumber));
		if (after != null && last + 1 < pageCount)
			add(new LabelRange(last + 1, after.style, after.prefix, after.firstNumber + last + 1 - after.start));
		else if (after == null && last + 1 < pageCount)
			add(new LabelRange(last + 1, "D", null, last + 2));
		write();
	}

	/**
	 * A page was inserted at the index: later ranges move up by one.
	 */
	public void insertPage(int index) throws PDFException {
		pageCount++;
		for (LabelRange r : ranges) {
			// A range starting at 0 stays put, so a new first page joins it. A range starting
			// exactly at a later index moves up, so the inserted page continues the range before
			// it. Example: ranges at 0 and 5, insert at 5, the second moves to 6.
			if (r.start > index || (r.start == index && index > 0))
				r.start++;
		}
		write();
	}

	/**
	 * The page at the index was removed: later ranges move down by one, and a range that held
	 * only that page goes.
	 */
	public void removePage(int index) throws PDFException {
		pageCount--;
		// Runs backwards, so the following range has already been shifted when a range is tested.
		// If that range now starts at the same index, the current one held only the removed page.
		// Example: ranges at 3 and 4, remove 3; the one at 4 moves to 3, and the old range at 3
		// goes. A range starting at the removed last page goes as well.
		for (int i = ranges.size() - 1; i >= 0; i--) {
			LabelRange r = ranges.get(i);
			if (r.start > index)
				r.start--;
			else if (r.start == index && (i + 1 < ranges.size() && ranges.get(i + 1).start == index || index >= pageCount))
				ranges.remove(i);
		}
		write();
	}

	public void movePage(int from, int to) throws PDFException {
		// to is read as an index in the document after the removal.
		removePage(from);
		insertPage(to);
	}

	private void add(LabelRange range) {
		int i = 0;
		// A new range goes before any existing range with an equal start; addRange removes such
		// clashes first.
		while (i < ranges.size() && ranges.get(i).start < range.start)
			i++;
		ranges.insertElementAt(range, i);
	}

	private void write() throws PDFException {
		// Rebuilds the whole tree as one flat array of start, dictionary pairs. Defaults are left
		// out: no S for a range without numbers, no P for a null prefix, no St when counting
		// starts at 1.
		PdfArray nums = new PdfArray();
		for (LabelRange r : ranges) {
			PdfDictionary d = new PdfDictionary();
			if (r.style != null)
				d.put("S", new PdfName(r.style));
			if (r.prefix != null)
				d.put("P", new PdfByteString(r.prefix));
			if (r.firstNumber != 1)
				d.put("St", new PdfInteger(r.firstNumber));
			nums.add(new PdfInteger(r.start));
			nums.add(d);
		}
		// Kids is removed so child nodes no longer stand beside the new Nums.
		labels.removeIgnoreCase("Kids");
		labels.put("Nums", nums);
	}

	/**
	 * Subtracts the largest values greedily, e.g. 14 gives X then IV, so "XIV". Zero or a negative
	 * n gives "".
	 */
	private static String roman(int n) {
		int[] values = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
		String[] digits = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			for (; n >= values[i]; n -= values[i])
				sb.append(digits[i]);
		}
		return sb.toString();
	}

	/**
	 * A to Z, then AA to ZZ, AAA and so on.
	 */
	private static String letters(int n) {
		if (n < 1)
			return "";
		// One letter repeated once per pass through the alphabet, e.g. n = 28: (28 - 1) % 26 = 1
		// picks 'B', and (28 - 1) / 26 + 1 = 2 copies give "BB".
		char c = (char) ('A' + (n - 1) % 26);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i <= (n - 1) / 26; i++)
			sb.append(c);
		return sb.toString();
	}
}
