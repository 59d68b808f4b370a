package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.parser.TokenTypes;
import com.solvalio.pdf.security.EncryptionAlgorithm;
import com.solvalio.pdf.support.RandomAccessInput;

import java.io.InputStream;

/**
 * Stream data that is located in the input only on the first read. The start passed in is where
 * the scan for the line end after "stream" begins.
 */
public class LazyStreamData implements StreamSource {
	/**
	 * the input source
	 */
	private RandomAccessInput source;
	
	/**
	 * the start of the stream
	 */
	private int start = -1;
	
	/**
	 * the end of the stream
	 */
	private int end = -1;
	
	/**
	 * the object number
	 */
	private int objectNumber;
	
	/**
	 * the generation number
	 */
	private int generation;
	
	/**
	 * the decryptor
	 */
	private EncryptionAlgorithm decryptor;
	
	/**
	 * the byte representations of the end markers
	 */
	private static byte[][] END_MARKERS = new byte[2][];
	
	static {
		// Either marker ends the data, so a stream that lacks "endstream" still stops at "endobj".
		END_MARKERS[0] = "endstream".getBytes(); //$NON-NLS-1$
		END_MARKERS[1] = "endobj".getBytes(); //$NON-NLS-1$
	}
	
	/**
	 * Creates a new LazyStreamData object which performs all operations lazily.
	 * @param source the source of the stream data
	 * @param start the position from which to look for the stream data
	 * @throws PDFException 
	 */
	public LazyStreamData(RandomAccessInput source, int start) throws PDFException {
		this.source = source;
		this.start = start;
	}

	//@inheritDoc
	public byte[] readBytes(int length) throws PDFException {
		// The bounds come from scanning for an end marker, not from the Length entry.
		locateBounds();
		if (end < start)
			return new byte[0];
		// end is exclusive; start 100 and end 150 give 50 bytes.
		byte[] buf = new byte[end - start];
		source.readAt(buf, start);
		if (decryptor != null)
			return decryptor.decrypt(objectNumber, generation, buf);
		return buf;
	}

	//@inheritDoc
	public InputStream openStream(int length) throws PDFException {
		locateBounds();
		if (decryptor != null)
			return decryptor.decryptStream(objectNumber, generation, source.streamRange((long) start, (long) end - 1));
		return source.streamRange((long) start, (long) end - 1);
	}
	
	/**
	 * Locates the bounds of the stream data. Does nothing
	 * if the bounds have been already located.
	 * @throws PDFException
	 */
	private synchronized void locateBounds() throws PDFException {
		// end == -1 means the bounds are not yet located. start is overwritten here, so running
		// this twice would rescan from the wrong place; the method is synchronized so concurrent
		// first reads scan only once.
		if (end == -1) {
			start = findStart(source, start);
			end = findEnd(source, start);
		}
	}
	
	/**
	 * Finds the start of stream data.
	 * @param input the input
	 * @param startIndex the index to start looking from
	 * @return the index of the first byte of the stream data
	 * @throws PDFException if the end of the input is reached
	 */
	private int findStart(RandomAccessInput input, int startIndex) throws PDFException {
		int index = startIndex;
		
		int b = input.unsignedByteAt(index);
		while (b != -1 && TokenTypes.CHAR_TYPES[b] == 1 && b != 0x0D && b !=0x0A) {
			index++;
			b = input.unsignedByteAt(index);
		}
		// Reaching the end of the input before a line end means no stream data can follow.
		if (b == -1)
			throw new PDFException("Unexpected end of stream"); //$NON-NLS-1$
		
		// skip cr and lf
		return skipLineEnd(input, index);
	}
	
	/**
	 * Skips line end markers starting from the given index.
	 * @param input the input
	 * @param index the index of the possible line end marker
	 * @return the index of the next characters
	 */
	private int skipLineEnd(RandomAccessInput input, int index) {
		// Accepts CR-LF, a lone LF or a lone CR. For "stream\r\nABC", the index of 'A' is
		// returned.
		int endMarker = input.unsignedByteAt(index);
		if (endMarker == 0x0D) {
			index++; //lf at the next location
			endMarker = input.unsignedByteAt(index);
		}
		
		if (endMarker == 0x0A) { // consume lf
			index++;
		}
		return index;
	}
	
	/**
	 * Finds the end trimming CR/LF or LF.
	 * @param input
	 * @param index
	 * @return
	 * @throws PDFException 
	 */
	private int findEnd(RandomAccessInput input, int index) throws PDFException {
		int foundEnd = input.indexOfAny(index, END_MARKERS);
		
		// One end-of-line before the marker is excluded: CR-LF removes two bytes, and a lone LF or
		// CR removes one.
		byte b = input.byteAt(foundEnd - 1);
		if (b == 0x0A) { // trim lf
			if (input.byteAt(foundEnd - 2) == 0x0D) { // trim cr
				foundEnd -= 2;
			} else {
				foundEnd--;
			}
		} else if (b == 0x0D) { // trim cr
			foundEnd--;
		}
		// Keeps end from falling before start when the marker directly follows the data start.
		if (foundEnd < index) // stream is empty
			foundEnd = index;
		return foundEnd;
	}
	
	/**
	 * Sets the decryptor for this stream
	 * @param decryptor
	 * @param objectNum
	 * @param gen
	 */
	public void setDecryptor(EncryptionAlgorithm decryptor, int objectNum, int gen) {
		// Only reads made after this call are decrypted.
		this.decryptor = decryptor;
		this.objectNumber = objectNum;
		this.generation = gen;
	}
}
