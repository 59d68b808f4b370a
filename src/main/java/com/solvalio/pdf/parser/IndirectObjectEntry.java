/*
 * Locates one indirect object by its byte offset in the document content, parses it only when
 * asked, and keeps the result behind a soft reference so the garbage collector may drop it when
 * memory runs short. The three getEncrypted variants share one flow: return the cached object if
 * it is still reachable; otherwise open a stream at the offset, parse the "num gen obj" header and
 * body through PdfObjectParser, apply the matching crypt pass with the reference's object and
 * generation numbers, tag a DirectValue with its reference, and cache it. All three variants share
 * one cache field, so a later call returns the object as the first uncollected call prepared it.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.DirectValue;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.security.CryptContext;
import com.solvalio.pdf.support.PeekableInputStream;

import java.lang.ref.SoftReference;

public class IndirectObjectEntry extends ObjectEntry {
	public long offset;
	/**
	 * Null until the first successful parse; after that it is replaced on every parse that runs
	 * because the referent was collected.
	 */
	public SoftReference<PdfObject> cache;
	
	public IndirectObjectEntry( long offset){
		this.offset = offset;
	}

	@Override
	public void verifyHeader(XrefParser xixXRefIndex, PdfRef rfRef) throws PDFException {
		// Only the object and generation numbers are compared with the reference; the "obj"
		// keyword after them is not read here.
		PdfObjectParser.verifyObjectHeader(new PDFContentInputStream(xixXRefIndex.getContent(), offset), rfRef);
		
	}
	
	@Override
	public PdfObject getEncryptedValues(XrefParser xixXRefIndex, CryptContext cxCurrent, PdfRef rfRef) throws PDFException {
		if (cache != null){
			PdfObject poResult = cache.get();
			if (poResult != null){
				return poResult;
			}
		}
		
		PeekableInputStream psIn = new PDFContentInputStream(xixXRefIndex.getContent(), offset);
		PdfObject poResult = PdfObjectParser.readIndirectObject(psIn, xixXRefIndex);
		// A null context means no crypt pass, so the object is cached exactly as parsed.
		if (cxCurrent != null){
			poResult.encryptValues(cxCurrent, rfRef.getObjectNumber(), rfRef.getGeneration());
		}
		
		// Tagging the value with its reference lets it be traced back to the indirect object it
		// came from.
		if (poResult instanceof DirectValue){
			((DirectValue)poResult).setRef(rfRef);
		}
		
		cache = new SoftReference<PdfObject>(poResult);
		return poResult;
	}
	
	@Override
	public PdfObject getEncryptedStrings(XrefParser xixXRefIndex, CryptContext cxCurrent, PdfRef rfRef) throws PDFException {
		if (cache != null){
			PdfObject poResult = cache.get();
			if (poResult != null){
				return poResult;
			}
		}
		
		PeekableInputStream psIn = new PDFContentInputStream(xixXRefIndex.getContent(), offset);
		PdfObject poResult = PdfObjectParser.readIndirectObject(psIn, xixXRefIndex);
		if (cxCurrent != null){
			poResult.encryptStrings(cxCurrent, rfRef.getObjectNumber(), rfRef.getGeneration());
		}
		
		if (poResult instanceof DirectValue){
			((DirectValue)poResult).setRef(rfRef);
		}
		
		cache = new SoftReference<PdfObject>(poResult);
		return poResult;
	}
	
	@Override
	public PdfObject getEncryptedNonContents(XrefParser xixXRefIndex, CryptContext cxCurrent, PdfRef rfRef) throws PDFException {
		if (cache != null){
			PdfObject poResult = cache.get();
			if (poResult != null){
				return poResult;
			}
		}
		
		PeekableInputStream psIn = new PDFContentInputStream(xixXRefIndex.getContent(), offset);
		PdfObject poResult = PdfObjectParser.readIndirectObject(psIn, xixXRefIndex);
		if (cxCurrent != null){
			poResult.encryptNonContents(cxCurrent, rfRef.getObjectNumber(), rfRef.getGeneration());
		}
		
		if (poResult instanceof DirectValue){
			((DirectValue)poResult).setRef(rfRef);
		}
		
		cache = new SoftReference<PdfObject>(poResult);
		return poResult;
	}
	
	/**
	 * Measure the number of bytes this indirect object takes in a file.
	 */
	public long measureLength(XrefParser xixXRefIndex) throws PDFException{
		// The object is parsed afresh and not taken from the cache, because the stream position
		// after parsing is what gives the size.
		PeekableInputStream psIn = new PDFContentInputStream(xixXRefIndex.getContent(), offset);
		PdfObject poResult = PdfObjectParser.readIndirectObject(psIn, xixXRefIndex);
		// For a stream the parse stops just after the "stream" keyword, so the declared data
		// length and a fixed 19 bytes are added: an object at offset 1000 whose parse ends at 1080
		// with length 500 measures 80 + 500 + 19 = 599.
		long toReturn = psIn.getPosition() - offset;
		if (poResult instanceof PdfStream){
			toReturn += (long)(((PdfStream)poResult).getLength() + 19);
		}
		return toReturn;
	}
}
