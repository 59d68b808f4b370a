/*
 * Declares how pages are placed on printed sheet sides: how many sides there are, which pages each
 * side holds, with -1 for an empty place, and which side holds a page.
 */
package com.solvalio.pdf.support;

/**
 * How the pages of a document are placed on the sides of printed sheets.
 */
public interface PageLayout {
	/**
	 * The number of sheet sides printed.
	 */
	public int getSheetCount();

	/**
	 * The page numbers on a sheet side, -1 for an empty place.
	 */
	public int[] getSheetPages(int sheetPageIndex);

	public int getSidesPerSheet();

	public void setReversed(boolean reversed);

	public int getPageCount();

	/**
	 * The sheet side that shows the page.
	 */
	public int getSheetOf(int pageNumber);
}
