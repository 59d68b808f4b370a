/*
 * Maps a list of page numbers onto booklet sides with two pages per side, padding the count up to
 * a multiple of four and pairing pages from the outside in. getSheetCount gives the number of
 * sides to print, and getSheetPages gives the page pair for one side after reversal, side mode and
 * binding are applied. getSheetOf searches those pairs.
 */
package com.solvalio.pdf.support;

import java.util.List;

public class BookletLayout implements PageLayout {

	private final List<Integer> pageNumbers;
	/**
	 * SideMode and Binding have private constructors, so these constants are their only instances
	 * and the == tests below are enough.
	 */
	public static final SideMode BOTH_SIDES = new SideMode(Localizer.instance.getString("BothSides"));
	public static final SideMode FRONT_ONLY = new SideMode(Localizer.instance.getString("FrontOnly"));
	public static final SideMode BACK_ONLY = new SideMode(Localizer.instance.getString("BackOnly"));
	private SideMode sideMode = BOTH_SIDES;
	private boolean reversed = false;
	public static final Binding LEFT = new Binding(Localizer.instance.getString("Left"));
	public static final Binding RIGHT = new Binding(Localizer.instance.getString("Right"));
	private Binding binding = LEFT;

	public BookletLayout(List<Integer> pageNumbers, SideMode sideMode) {
		this.pageNumbers = pageNumbers;
		this.sideMode = sideMode;
	}

	@Override
	public int getSheetCount() {
		// A single page takes one side. Any other count, zero included, is padded: 6 pages become
		// 8, giving 4 sides for BOTH_SIDES or 2 for front or back only.
		if (pageNumbers.size() == 1)
			return 1;

		int pages = 4;

		while (pages < pageNumbers.size())
			pages += 4;

		if (sideMode == FRONT_ONLY || sideMode == BACK_ONLY)
			return pages / 4;
		else
			return pages / 2;
	}

	@Override
	public int[] getSheetPages(int sheetPageIndex) {
		// Reversal counts within the sides of the current mode, before front or back indices are
		// mapped into the full side sequence.
		if (reversed)
			sheetPageIndex = getSheetCount() - 1 - sheetPageIndex;

		if (sideMode == FRONT_ONLY)
			sheetPageIndex *= 2;
		else if (sideMode == BACK_ONLY)
			sheetPageIndex = sheetPageIndex * 2 + 1;

		int pages = 4;

		while (pages < pageNumbers.size())
			pages += 4;

		int[] arrSheetPages = new int[2];
		
		int leftPageIndex;
		int rightPageIndex;
		
		// With 8 padded pages, side 0 pairs indices 7 and 0, side 1 pairs 1 and 6, side 2 pairs 5
		// and 2, and side 3 pairs 3 and 4.
		if (sheetPageIndex % 2 == 0) {
			leftPageIndex = pages - 1 - sheetPageIndex;
			rightPageIndex = sheetPageIndex;
		} else {
			leftPageIndex = sheetPageIndex;
			rightPageIndex = pages - 1 - sheetPageIndex;
		}
		
		if (binding == LEFT) {
			// Indices past the real list give -1 for a blank slot, so with 6 pages side 0 yields
			// -1 and the first page.
			arrSheetPages[0] = leftPageIndex < pageNumbers.size() ? pageNumbers.get(leftPageIndex) : -1;
			arrSheetPages[1] = rightPageIndex < pageNumbers.size() ? pageNumbers.get(rightPageIndex) : -1;
		} else {
			arrSheetPages[1] = leftPageIndex < pageNumbers.size() ? pageNumbers.get(leftPageIndex) : -1;
			arrSheetPages[0] = rightPageIndex < pageNumbers.size() ? pageNumbers.get(rightPageIndex) : -1;
		}
		
		return arrSheetPages;		
	}
	
	@Override
	public int getSidesPerSheet() {
		return 2;
	}

	@Override
	public void setReversed(boolean reversed) {
		this.reversed = reversed;
	}

	@Override
	public int getPageCount() {
		return pageNumbers.size();
	}

	@Override
	public int getSheetOf(int pageNumber) {
		// Scans sides in getSheetPages order, so the result honours reversal. A page found on no
		// side also returns 0, the same as the first side.
		for (int i = 0; i < getSheetCount(); ++i) {
			int[] sheet = getSheetPages(i);
			for (int j = 0; j < sheet.length; ++j)
				if (sheet[j] == pageNumber)
					return i;
		}		
		return 0; //not found
	}

	public void setBinding(Binding binding) {
		this.binding = binding;
	}

	public static final class Binding {
		private final String label;

		private Binding(String labelKey) {
			label = labelKey;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	public static final class SideMode {
		private final String label;

		private SideMode(String labelKey) {
			label = labelKey;
		}

		@Override
		public String toString() {
			return label;
		}
	}
}
