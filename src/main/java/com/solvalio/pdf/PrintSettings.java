/*
 * Four placement flags, fixed at construction and only read afterwards.
 */
package com.solvalio.pdf;

/**
 * How pages are placed on the paper when a document is printed.
 */
public class PrintSettings {
	private boolean autoRotate;
	private boolean centerInPage;
	private boolean shrinkToMargins;
	private boolean printAnnotations;

	/**
	 * @param autoRotate turn a page to the paper's orientation
	 * @param centerInPage center the page on the paper
	 * @param shrinkToMargins scale a page down to the printable area
	 * @param printAnnotations print the annotations with the page
	 */
	public PrintSettings(boolean autoRotate, boolean centerInPage, boolean shrinkToMargins, boolean printAnnotations) {
		this.autoRotate = autoRotate;
		this.centerInPage = centerInPage;
		this.shrinkToMargins = shrinkToMargins;
		this.printAnnotations = printAnnotations;
	}

	public boolean isAutoRotate() {
		return autoRotate;
	}

	public boolean isCenterInPage() {
		return centerInPage;
	}

	public boolean isShrinkToMargins() {
		return shrinkToMargins;
	}

	public boolean isPrintAnnotations() {
		return printAnnotations;
	}
}
