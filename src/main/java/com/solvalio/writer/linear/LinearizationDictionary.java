/*
 * Renders the linearization dictionary as an object of fixed size, so its length can be used in
 * layout before the file positions are known. The constructor measures the text with every value
 * at Integer.MAX_VALUE, the setters store the real values as they are found, and write pads the
 * real text with spaces to the measured size.
 */
package com.solvalio.writer.linear;

import com.solvalio.pdf.support.PdfOutputStream;

import java.io.IOException;

/**
 * The linearization parameter dictionary, the first object of the file. Its length is fixed
 * before the values are known: the text is padded to the length it has with the widest values.
 */
public class LinearizationDictionary {
	private int number;
	private int firstPage;
	private int firstPageObject;
	private int pageCount;
	private long fileLength;
	private long firstPageEnd;
	private long hintOffset;
	private long hintLength;
	private long mainXrefOffset;
	private int length;

	/**
	 * @param firstPage the index of the first page (P)
	 * @param firstPageObject the object number of its page object (O)
	 * @param pageCount the number of pages (N)
	 */
	public LinearizationDictionary(int number, int firstPage, int firstPageObject, int pageCount) {
		this.number = number;
		this.firstPage = firstPage;
		this.firstPageObject = firstPageObject;
		this.pageCount = pageCount;
		long max = Integer.MAX_VALUE;
		// The +1 leaves room for the line break before endobj; values of at most 10 digits, as
		// MAX_VALUE has, fit the measured space.
		length = text(max, max, max, max, max).length() + 1;
	}

	private String text(long l, long ho, long hl, long e, long t) {
		// P is written only when the first page is not page 0.
		return number + " 0 obj\n<</Linearized 1/L " + l + "/H[" + ho + " " + hl + "]/O " + firstPageObject + "/E " + e + "/N " + pageCount + "/T " + t
				+ (firstPage != 0 ? "/P " + firstPage : "") + ">>";
	}

	public int getNumber() {
		return number;
	}

	public long getLength() {
		// The padded text, its line break and the endobj line.
		return length + "endobj\n".length();
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public void setFirstPageEnd(long firstPageEnd) {
		this.firstPageEnd = firstPageEnd;
	}

	public void setHintStream(long offset, long length) {
		hintOffset = offset;
		hintLength = length;
	}

	/**
	 * The position of the first entry of the main cross reference (T).
	 */
	public void setMainXrefOffset(long offset) {
		mainXrefOffset = offset;
	}

	public void write(PdfOutputStream os) throws IOException {
		StringBuilder s = new StringBuilder(text(fileLength, hintOffset, hintLength, firstPageEnd, mainXrefOffset));
		// Spaces fill up to length-1 characters, and the line break brings the text to length, so
		// output matches getLength when the values fit.
		while (s.length() < length - 1)
			s.append(' ');
		os.writeString(s.append("\nendobj\n").toString());
	}
}
