/*
 * Mutable settings bean whose defaults are a US Letter page (612 by 792 points, 8.5 by 11 inches
 * at 72 points per inch), one-inch margins, a 10-point plain monospaced font, UTF-8 text and form
 * feed as the page break. Setters store values without checks, so margins wider than the page or
 * an unknown charset name pass through unchanged.
 */
package com.solvalio.pdf;

import java.awt.Font;

/**
 * Settings for turning plain text into pages: page size and margins in points, font, charset of
 * the text, the character that forces a new page, and an optional background image.
 */
public class TextToPDFSettings {
	private double pageWidth = 612;
	private double pageHeight = 792;
	/**
	 * With the default page, 72 points on each side leave a text area of 468 by 648 points.
	 */
	private double marginLeft = 72;
	private double marginRight = 72;
	private double marginTop = 72;
	private double marginBottom = 72;
	private Font font = new Font("Monospaced", Font.PLAIN, 10);
	private String charset = "UTF-8";
	/**
	 * Boxed, so setPageBreakChar also accepts null.
	 */
	private Character pageBreakChar = Character.valueOf('\f');
	/**
	 * Off by default. bgndFile is stored apart from this flag, so setting a file alone does not
	 * turn the background on.
	 */
	private boolean useBackground;
	private String bgndFile;

	public double getPageWidth() {
		return pageWidth;
	}

	public void setPageWidth(double pageWidth) {
		this.pageWidth = pageWidth;
	}

	public double getPageHeight() {
		return pageHeight;
	}

	public void setPageHeight(double pageHeight) {
		this.pageHeight = pageHeight;
	}

	public double getMarginLeft() {
		return marginLeft;
	}

	public void setMarginLeft(double marginLeft) {
		this.marginLeft = marginLeft;
	}

	public double getMarginRight() {
		return marginRight;
	}

	public void setMarginRight(double marginRight) {
		this.marginRight = marginRight;
	}

	public double getMarginTop() {
		return marginTop;
	}

	public void setMarginTop(double marginTop) {
		this.marginTop = marginTop;
	}

	public double getMarginBottom() {
		return marginBottom;
	}

	public void setMarginBottom(double marginBottom) {
		this.marginBottom = marginBottom;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public Character getPageBreakChar() {
		return pageBreakChar;
	}

	public void setPageBreakChar(Character pageBreakChar) {
		this.pageBreakChar = pageBreakChar;
	}

	public boolean isUseBackground() {
		return useBackground;
	}

	public void setUseBackground(boolean useBackground) {
		this.useBackground = useBackground;
	}

	public String getBgndFile() {
		return bgndFile;
	}

	public void setBgndFile(String bgndFile) {
		this.bgndFile = bgndFile;
	}
}
