/*
 * Exposes the layout facts a text field appearance needs: comb cells and their width, the length
 * limit and the alignment.
 */
package com.solvalio.pdf.annotation;

/**
 * The layout of a text field: comb cells, maximum length and alignment (quadding).
 */
public interface FieldStyledDocument {
	boolean isComb();

	double getCombCellWidth();

	int getMaxLength();

	/** 0 left, 1 centered, 2 right. */
	int getQuadding();
}
