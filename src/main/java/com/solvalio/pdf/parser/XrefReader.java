/*
 * Rebuilds cross-reference information by scanning raw document bytes token by token, without
 * using any xref table. readToken recognises unsigned integers and the obj, xref, trailer and
 * startxref keywords, and skips everything else. readObjectHeader pairs the last two numbers
 * before obj into an object header. readXref records each header's offset, the largest object
 * number, and the xref and startxref positions, and it merges every trailer dictionary found. The
 * token objects are single reused instances whose fields each read overwrites, which is why
 * callers copy what they need and readXref is synchronized.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.DirectValue;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.support.PdfLexer;
import com.solvalio.pdf.support.PeekableInputStream;

import java.io.IOException;

public class XrefReader {
	/**
	 * Marker returned at end of input; callers compare it by identity.
	 */
	private EndToken endToken = new EndToken();
	private NumberToken numberToken = new NumberToken();
	private KeywordToken keywordToken = new KeywordToken();
	private ObjectHeaderToken headerToken = new ObjectHeaderToken();

	/**
	 * Keyword arrays are compared by reference, so a token must carry one of these exact instances
	 * to be recognised.
	 */
	private static final byte[] objKeyword = "obj".getBytes();
	private static final byte[] xrefKeyword = "xref".getBytes();
	private static final byte[] trailerKeyword = "trailer".getBytes();
	private static final byte[] startxrefKeyword = "startxref".getBytes();

	private class EndToken {

	}

	private class NumberToken {
		private int value;
		private long offset;
	}

	private class KeywordToken {
		private byte[] keyword;
		private long offset;
	}

	private class ObjectHeaderToken {
		private int objectNumber;
		private int generation;
		private long offset;
	}

	/**
	 * Scans the stream for object headers and the xref, trailer and startxref
	 * keywords and collects them.
	 * @return the collected object offsets, trailer and xref offsets
	 */
	public synchronized XrefLocation readXref(XrefParser xrefParser, PeekableInputStream in) throws IOException, PDFException {
		XrefLocation xrefLocation = new XrefLocation();
		
		Object token;
		while((token = readObjectHeader(in)) != endToken) {
			if (token instanceof ObjectHeaderToken) {
				ObjectHeaderToken header = (ObjectHeaderToken)token;
				xrefLocation.entries.put(new PdfRef(xrefParser, header.objectNumber, header.generation), new IndirectObjectEntry(header.offset));
				// objectCount ends up as the largest object number seen, not as the number of
				// headers found.
				xrefLocation.objectCount = header.objectNumber > xrefLocation.objectCount ? header.objectNumber : xrefLocation.objectCount;
			} else if (token instanceof KeywordToken) {
				KeywordToken keyword = (KeywordToken)token;
				if (keyword.keyword == xrefKeyword) {
					xrefLocation.xrefOffset = keyword.offset;
				} else if (keyword.keyword == trailerKeyword) {
					// The trailer dictionary is parsed right after its keyword, so the scan
					// resumes after the dictionary; a result that is not a dictionary is ignored.
					PdfObject t = PdfObjectParser.readObject(in, xrefParser);
					if (t instanceof PdfDictionary) {
						mergeTrailer(xrefLocation, (PdfDictionary)t);
					}
				} else if (keyword.keyword == startxrefKeyword) {
					// For startxref, the token offset holds the number that follows the keyword,
					// not the keyword's own position.
					xrefLocation.xrefStreamOffset = keyword.offset;
				}
			}
		}
		return xrefLocation;
	}
	
	private void mergeTrailer(XrefLocation xrefLocation, PdfDictionary newTrailer) throws PDFException {
		// The first trailer seen is kept, and each trailer found later in the file overwrites only
		// its Size, Root, Encrypt, Info and ID entries.
		if (xrefLocation.trailer == null) {
			xrefLocation.trailer = newTrailer;
		} else {
			copyTrailerEntry(xrefLocation.trailer, newTrailer, "Size");
			copyTrailerEntry(xrefLocation.trailer, newTrailer, "Root");
			copyTrailerEntry(xrefLocation.trailer, newTrailer, "Encrypt");
			copyTrailerEntry(xrefLocation.trailer, newTrailer, "Info");
			copyTrailerEntry(xrefLocation.trailer, newTrailer, "ID");
		}
	}

	private void copyTrailerEntry(PdfDictionary trailer, PdfDictionary newTrailer, String key) throws PDFException {
		PdfObject object = newTrailer.getRaw(key);
		if (object != null) {
			// A value moved into the kept trailer is reparented to that trailer.
			if (object instanceof DirectValue) {
				((DirectValue)object).setParent(trailer);
			}
			trailer.put(key, object);
		}
	}

	// Combines "number number obj" into an object header token, the two numbers being the last two
	// read (so a stray number before a header does not hide it); other tokens but numbers are
	// returned as they are.
	private Object readObjectHeader(PeekableInputStream in) throws IOException {
		// Numbers are copied into arrays because numberToken is reused, and the next number would
		// overwrite its fields.
		long[] prev = null, last = null;
		while (true) {
			Object token = readToken(in);
			if (token instanceof NumberToken) {
				prev = last;
				last = new long[] { numberToken.value, numberToken.offset };
			} else if (token instanceof KeywordToken && keywordToken.keyword == objKeyword && prev != null) {
				// With input 12 0 5 0 obj, prev holds 5 and last holds 0, giving object 5
				// generation 0 at the offset of the 5; an obj with fewer than two numbers before
				// it is returned as a plain keyword, which readXref ignores.
				headerToken.objectNumber = (int) prev[0];
				headerToken.generation = (int) last[0];
				headerToken.offset = prev[1];
				return headerToken;
			} else if (token != null) {
				return token;
			} else {
				// A null token means unrecognised text, which breaks any number sequence in
				// progress.
				prev = last = null;
			}
		}
	}

	private Object readToken(PeekableInputStream in) throws IOException {
		int ch = PdfLexer.readNonWhitespace(in);
		if (ch == -1) return endToken;

		// The first character is already consumed, so the token begins one byte back.
		long offset = in.getPosition() - 1l;

		if (ch >= (byte)'0' && ch <= (byte)'9') {
			// Read a number token
			numberToken.offset = offset;
			// Digits accumulate in decimal, so the characters 1, 2 and 3 give the value 123.
			numberToken.value = ch - 48;
			while ((ch = in.read()) != -1) {
				// A character whose charTypes entry is 1 ends the token, the same stop test
				// skipToDelimiter uses; any other non-digit makes the whole token unrecognised.
				if (PdfLexer.charTypes[ch] == 1) break;
				if (ch >= (byte)'0' && ch <= (byte)'9') {
					numberToken.value = numberToken.value * 10 + (ch - 48);
				} else {
					skipToDelimiter(in);
					return null;
				}
			}

			return numberToken;
		} else if (ch == (byte)'x') {
			// If this matches the xref keyword, return a token that can be used
			// to interpret the xref section.
			if (matchKeyword(in, xrefKeyword)) {
				keywordToken.keyword = xrefKeyword;
				keywordToken.offset = offset;
				return keywordToken;
			}
		} else if (ch == (byte)'t') {
			// If this matches the trailer keyword, return a token to indicate trailer;
			// the caller reads the trailer dictionary that follows.
			if (matchKeyword(in, trailerKeyword)) {
				keywordToken.keyword = trailerKeyword;
				keywordToken.offset = offset;
				return keywordToken;
			}
		} else if (ch == (byte)'o') {
			// If this matches the obj keyword, return a token to indicate an object.
			if (matchKeyword(in, objKeyword)) {
				keywordToken.keyword = objKeyword;
				keywordToken.offset = offset;
				return keywordToken;
			}
		} else if (ch == (byte)'s') {
			// If this matches the startxref keyword, return a token that can be used
			// to determine where to start looking when building the xref table.
			if (matchKeyword(in, startxrefKeyword)) {
				offset = readStartxrefOffset(in);
				if (offset != -1l) {
					keywordToken.keyword = startxrefKeyword;
					keywordToken.offset = offset;
				}
				return keywordToken;
			}
		}

		// Unrecognised text, including a keyword prefix that fails to match, is skipped up to the
		// next stop character and reported as null.
		skipToDelimiter(in);
		return null;
	}

	private long readStartxrefOffset(PeekableInputStream in) throws IOException {
		int ch = PdfLexer.readNonWhitespace(in);
		if (ch == -1) return -1l;

		if (ch >= (byte)'0' && ch <= (byte)'9') {
			long number = ch - 48;
			while (true) {
				ch = in.read();
				// End of input also ends the number, so a startxref offset at the very end of the
				// data still counts.
				if (ch == -1 || PdfLexer.charTypes[ch] == 1) return number;
				if (ch >= (byte)'0' && ch <= (byte)'9') {
					number = number * 10 + (ch - 48);
				} else {
					skipToDelimiter(in);
					return -1l;
				}
			}
		}
		return -1l;
	}
	
	private void skipToDelimiter(PeekableInputStream in) throws IOException {
		for (int next = in.read(); next != -1 && PdfLexer.charTypes[next] != 1; next = in.read()) {}
	}
	
	// The first character of the keyword has already been read by the caller.
	private boolean matchKeyword(PeekableInputStream in, byte[] keyword) throws IOException {
		int next = in.read();
		if (next < 0) return false;
		// Matching starts at index 1 and needs the whole keyword: after x, reading r, e and f
		// reaches index 4 and succeeds, while the first mismatched byte has already been consumed.
		for (int i = 1; (byte)next == keyword[i]; next = in.read()) {
			i++;
			if (i >= keyword.length) {
				return true;
			}
		}
		
		return false;
	}
}
