/*
 * Holds a target page and a raw parameter array. The getters pick values by fit type, so the same
 * getter reads a different slot depending on params[0].
 */
package com.solvalio.catalog;

import com.solvalio.pdf.document.PdfPage;

/**
 * An explicit destination: a page and the view parameters read by
 * NamedDestinations.parseDestParams, the fit type first (XYZ 0, Fit 1, FitH 2, FitV 3, FitB 4,
 * FitBH 5, FitBV 6, FitR 7), then its numbers, -1 where not given.
 */
public class Destination {
	private PdfPage page;
	private double[] params;

	public Destination(PdfPage page, double[] params) {
		this.page = page;
		this.params = params;
	}

	public PdfPage getPage() {
		return page;
	}

	/**
	 * Returned as the stored double; it must be cast to int to compare with the NamedDestinations
	 * constants.
	 */
	public double getFitType() {
		return params[0];
	}

	/**
	 * Left of XYZ and FitR.
	 */
	public int getLeft() {
		int type = (int) params[0];
		return type == NamedDestinations.XYZ || type == NamedDestinations.FIT_R ? (int) params[1] : -1;
	}

	/**
	 * Top of XYZ and FitR, the single coordinate of FitH, FitV, FitBH and FitBV.
	 */
	public int getTop() {
		int type = (int) params[0];
		if (type == NamedDestinations.XYZ || type == NamedDestinations.FIT_R)
			return (int) params[2];
		// An array holding only the type, as Fit may have, gives -1; a FitH array {2, 700} gives
		// 700.
		return params.length > 1 ? (int) params[1] : -1;
	}

	/**
	 * Zoom of XYZ, -1 when not given.
	 */
	public double getZoom() {
		// For XYZ the zoom sits after left and top, in slot 3.
		return (int) params[0] == NamedDestinations.XYZ ? params[3] : -1;
	}
}
