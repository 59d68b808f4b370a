/*
 * Collects the signed bytes of a PDF signature and runs the check once they are all in. initialize
 * calls the format's start() for the stream that digests the signed bytes. update then gets every
 * read block of the file, copies the parts inside the byte ranges into that stream and tracks how
 * far the file reaches. complete marks the digest finished and calls validate(). Any failure goes
 * through fail(), which records it and drops the stream, so later updates and complete do nothing.
 */
package com.solvalio.pdf.security;

import com.solvalio.pdf.SignatureValidity;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.support.PdfUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

/**
 * The part of a signature check that the formats share: the signed bytes of the byte ranges go
 * to the stream of the format, and the check follows once all are given.
 */
public abstract class RangeSignatureHandler implements SignatureHandler {
	protected Vector<ByteRange> byteRanges;
	/** The signing time of the signature dictionary, or null; certificates are checked at it. */
	protected Date signDate;
	/**
	 * Replaced by a new object in initialize, so a reference taken earlier keeps the old result.
	 */
	protected SignatureValidity signatureValidity = new SignatureValidity();
	/** Set once every signed byte is given. */
	protected boolean completed;
	private OutputStream signedBytes;
	private long fileLength;

	protected RangeSignatureHandler(Vector<ByteRange> byteRanges, PdfObject signTime) {
		this.byteRanges = byteRanges;
		// Only a string value gives a date; otherwise signDate stays null and certificates are
		// checked at the current time.
		if (signTime instanceof PdfByteString)
			signDate = PdfUtils.parseDate(((PdfByteString) signTime).getText());
	}

	/**
	 * Reads the signature and gives the stream that takes the signed bytes.
	 */
	protected abstract OutputStream start() throws Exception;

	public void initialize() {
		signatureValidity = new SignatureValidity();
		completed = false;
		fileLength = 0;
		try {
			signedBytes = start();
		} catch (Throwable e) {
			fail(e);
		}
	}

	public void update(byte[] data, long position, int length) {
		// Keeps the largest end position seen so far, since blocks need not come in order.
		fileLength = Math.max(fileLength, position + length);
		if (signedBytes != null) {
			// Known as the bytes come in, so the caller can clear it before complete().
			long end = 0;
			for (int i = 0; i < byteRanges.size(); i++)
				end = Math.max(end, byteRanges.get(i).getEnd());
			// With byte ranges ending at 1000 and a file read up to 1200, the signature covers
			// only part of the file and contentAppended becomes true.
			signatureValidity.setContentAppended(fileLength > end);
			try {
				ByteRange.copy(byteRanges, data, position, length, signedBytes);
			} catch (IOException e) {
				fail(e);
			}
		}
	}

	public void complete() {
		// Skips the check after a failure, or when start() gave no stream.
		if (signedBytes == null)
			return;
		completed = true;
		validate();
	}

	public SignatureValidity validate(byte[] data, int firstEnd, int secondStart) {
		// Starts over, so start() reads the signature again.
		initialize();
		if (signedBytes != null) {
			try {
				// The bytes from firstEnd to secondStart hold the signature itself and stay out of
				// the digest; contentAppended is not set on this path.
				signedBytes.write(data, 0, firstEnd);
				signedBytes.write(data, secondStart, data.length - secondStart);
			} catch (IOException e) {
				fail(e);
			}
		}
		complete();
		return signatureValidity;
	}

	public SignatureValidity getValidity() {
		return signatureValidity;
	}

	public SignatureValidity revalidate() {
		return validate();
	}

	/**
	 * Marks the signature as failed with the given error.
	 */
	protected void fail(Throwable e) {
		signatureValidity.setValidSignatureObject(false);
		signatureValidity.setTested(true);
		signatureValidity.setException(e, null);
		// Null stops update from copying and makes complete() return without a check.
		signedBytes = null;
	}
}
