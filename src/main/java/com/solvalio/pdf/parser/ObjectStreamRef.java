/*
 * Resolves an object stored inside a compressed object stream by reading the stream's header and
 * parsing the object out of the decoded stream data. getObject first tries a soft-referenced cache
 * and then calls findObject. findObject scans the header's pairs of object number and relative
 * offset, and follows the Extends chain when the object is absent. It remembers the absolute
 * offset and the stream where the object was found, so later lookups skip the scan.
 * findObjectLength repeats the same search but returns how many bytes the parsed object spans, and
 * the fetch and resolve entry points both delegate to getObject, so they share one cache.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.DirectValue;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.security.CryptContext;
import com.solvalio.pdf.support.BufferedPeekableInputStream;
import com.solvalio.pdf.support.ByteRangeInputStream;
import com.solvalio.pdf.support.CharUtils;

import java.io.ByteArrayInputStream;
import java.lang.ref.SoftReference;

public class ObjectStreamRef implements ObjectEntry2 {
	private CompressedRef reference;
	/**
	 * Absolute offset of the object in offsetStream's decoded data; 0 means not found yet, so the
	 * header is rescanned on each call until a match is stored.
	 */
	private int objectOffset = 0;
	/**
	 * The stream, possibly one reached through Extends, in which objectOffset was found; later
	 * calls read from it instead of the stream passed in.
	 */
	private PdfStream offsetStream = null;
	public SoftReference<PdfObject> cachedObject;

	public ObjectStreamRef(CompressedRef compressedReference, PdfRef ref) {
		reference = compressedReference;
	}

	@Override
	public void preload(XrefParser xrefParser, PdfRef ref) throws PDFException {
		// Only makes sure the containing object stream is preloaded; the object itself is parsed
		// later, on demand.
		ObjectEntry2 objectEntryStream = xrefParser.entries.get(reference.getStreamRef());
		if (objectEntryStream == null)
			throw new PDFException("Missing object stream: " + reference.getStreamRef());

		objectEntryStream.preload(xrefParser, reference.getStreamRef());
	}

	@Override
	public PdfObject getObject(XrefParser xrefParser, CryptContext cryptContext, PdfRef ref) throws PDFException {
		// The soft reference lets the garbage collector drop the parsed object under memory
		// pressure, after which it is parsed again from the stream.
		if (cachedObject != null) {
			PdfObject obj = (PdfObject) cachedObject.get();
			if (obj != null) {
				return obj;
			}
		}

		// If object is not in cache, find the object and create a soft reference
		// so it can be reclaimed.
		PdfObject obj = findObject(xrefParser, reference.getStream(), ref);
		if (obj instanceof DirectValue) {
			((DirectValue) obj).setParent(ref);
		}
		cachedObject = new SoftReference<PdfObject>(obj);
		return obj;
	}

	// Find the object with the specified objectNumber in the compressed
	// object stream. If an "Extends" key exists, it will be used recursively.
	private PdfObject findObject(XrefParser xrefParser, PdfStream objectStream, PdfRef ref) throws PDFException {
		// Find the object offset in the resolved object stream if it has not already
		// been found and cached.
		if (objectOffset != 0 && offsetStream != null)
			objectStream = offsetStream;
		byte[] data = objectStream.getDecodedData();
		if (objectOffset == 0) {
			BufferedPeekableInputStream streamInput = new BufferedPeekableInputStream(new ByteArrayInputStream(data));
			// N is the number of header pairs and First is the offset where object data begins; a
			// negative First skips the scan entirely.
			int numObjects = CharUtils.toInt(objectStream.getResolved("N"));
			int firstObject = CharUtils.toInt(objectStream.getResolved("First"));
			for (int i = 0; i < numObjects && firstObject >= 0 && streamInput.getPosition() < data.length; i++) {
				int objectNum = CharUtils.toInt(PdfObjectParser.readToken(streamInput));
				int objectOffSet = CharUtils.toInt(PdfObjectParser.readToken(streamInput));
				if (objectNum == ref.getObjectNumber()) {
					// Relative offsets count from First, so with First 40 and a pair 7 15 the
					// object starts at byte 55; the sum is checked as a long so a large value
					// cannot overflow int and still pass the bounds test.
					if (objectOffSet >= 0 && (long) firstObject + objectOffSet < data.length) {
						objectOffset = firstObject + objectOffSet;
						offsetStream = objectStream;
					}
					// A matching number ends the scan even when its offset is out of range, which
					// leaves objectOffset at 0.
					break;
				}
			}

			if (objectOffset == 0) {
				// See if this object stream includes the Extends dictionary key
				// If so, look for the object recursively.
				PdfObject extendedStream = objectStream.getResolved("Extends");
				// Extends names another object stream to search next; the recursion continues
				// until a stream holds the object or has no Extends.
				if (extendedStream != null && extendedStream instanceof PdfStream)
					return findObject(xrefParser, (PdfStream) extendedStream, ref);
			}
		}

		// If an object offset was found, read the object from the resolved object stream.
		if (objectOffset != 0) {
			// The reader starts at the object and may run to the end of the data, so the parser
			// itself decides where the single object stops.
			ByteRangeInputStream streamOverlay = new ByteRangeInputStream(data);
			streamOverlay.setRange(objectOffset, data.length);
			BufferedPeekableInputStream del = new BufferedPeekableInputStream(streamOverlay);
			return PdfObjectParser.readObject(del, xrefParser);
		}

		return null;
	}

	public long getObjectLength(XrefParser xrefParser, PdfRef ref) throws PDFException {
		return findObjectLength(xrefParser, reference.getStream(), ref);
	}

	private long findObjectLength(XrefParser xrefParser, PdfStream objectStream, PdfRef ref) throws PDFException {
		if (objectOffset != 0 && offsetStream != null)
			objectStream = offsetStream;
		byte[] data = objectStream.getDecodedData();
		if (objectOffset == 0) {
			BufferedPeekableInputStream streamInput = new BufferedPeekableInputStream(new ByteArrayInputStream(data));
			int numObjects = CharUtils.toInt(objectStream.getResolved("N"));
			int firstObject = CharUtils.toInt(objectStream.getResolved("First"));
			for (int i = 0; i < numObjects && firstObject >= 0 && streamInput.getPosition() < data.length; i++) {
				int objectNum = CharUtils.toInt(PdfObjectParser.readToken(streamInput));
				int objectOffSet = CharUtils.toInt(PdfObjectParser.readToken(streamInput));
				if (objectNum == ref.getObjectNumber()) {
					if (objectOffSet >= 0 && (long) firstObject + objectOffSet < data.length) {
						objectOffset = firstObject + objectOffSet;
						offsetStream = objectStream;
					}
					break;
				}
			}

			if (objectOffset == 0) {
				// See if this object stream includes the Extends dictionary key
				// If so, look for the object recursively.
				PdfObject extendedStream = objectStream.getResolved("Extends");
				if (extendedStream != null && extendedStream instanceof PdfStream)
					return findObjectLength(xrefParser, (PdfStream) extendedStream, ref);
			}
		}

		if (objectOffset != 0) {
			ByteRangeInputStream streamOverlay = new ByteRangeInputStream(data);
			streamOverlay.setRange(objectOffset, data.length);
			BufferedPeekableInputStream del = new BufferedPeekableInputStream(streamOverlay);
			// The start position is taken from the reader rather than assumed, and the difference
			// after parsing is the number of bytes the object occupies.
			long pos = del.getPosition();
			PdfObjectParser.readObject(del, xrefParser);
			return del.getPosition() - pos;
		}

		// 0 means the object was found neither in this stream nor in any stream it extends.
		return 0l;
	}

	@Override
	public PdfObject fetchObject(XrefParser xrefParser, CryptContext cryptContext, PdfRef ref) throws PDFException {
		return getObject(xrefParser, cryptContext, ref);
	}

	@Override
	public PdfObject resolveObject(XrefParser xrefParser, CryptContext cryptContext, PdfRef ref) throws PDFException {
		return getObject(xrefParser, cryptContext, ref);
	}
}
