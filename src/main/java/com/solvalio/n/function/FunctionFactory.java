/*
 * Builds PdfFunction objects from PDF objects and caches them by reference. getFunction takes its
 * key from a PdfRef, or from a PdfDocument's reference, and returns a cached instance when one
 * exists; otherwise it resolves the object and builds the function. Dictionaries are dispatched on
 * FunctionType to the sampled, exponential, stitching or PostScript classes, and the names
 * Identity and Default both map to one shared identity function. Stitching functions receive this
 * factory to build their subfunctions.
 */
package com.solvalio.n.function;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfDocument;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.support.CharUtils;

import java.util.Hashtable;

public class FunctionFactory {

	/**
	 * The cache belongs to each factory instance, and Hashtable synchronizes its methods.
	 */
	private Hashtable<PdfRef, PdfFunction> cache = new Hashtable<PdfRef, PdfFunction>();
	
	private static final String FUNCTION_TYPE_KEY = "FunctionType"; //$NON-NLS-1$
	
	private static final int TYPE_SAMPLED = 0;
	private static final int TYPE_EXPONENTIAL = 2; 
	private static final int TYPE_STITCHING = 3;
	private static final int TYPE_POSTSCRIPT = 4;
	
	private static final String IDENTITY_KEY = "Identity"; //$NON-NLS-1$
	private static final String DEFAULT_KEY = "Default"; //$NON-NLS-1$

	
	private static final IdentityFunction IDENTITY = new IdentityFunction();

	
	public PdfFunction getFunction(PdfObject obj) throws PDFException {
		PdfFunction ret = null;
		PdfRef key = null;
		if (obj instanceof PdfRef) {
			key = (PdfRef) obj;
			
		} else if (obj instanceof PdfDocument){
			key = ((PdfDocument) obj).getReference();
		}
		
		if (key != null) {
			ret = cache.get(key);
			if (ret != null) {
				return ret;
			}

		}
		// Objects with no key are built anew on every call and never cached.
		ret = createFromObject(obj.resolve());
		
		if(key != null) {
			cache.put(key, ret);
		}
		return ret;
	}

	private PdfFunction createFromObject(PdfObject obj) throws PDFException {
		if (obj instanceof PdfDictionary) {
			return createFromDictionary((PdfDictionary)obj);
		}

		// Non-dictionary objects are accepted only as the names Identity or Default.
		if (obj.isName(IDENTITY_KEY)) {
			return IDENTITY;
		}
		if (obj.isName(DEFAULT_KEY)) {
			return IDENTITY;
		}
		
		throw new PDFException("Unable to create function: " + obj); //$NON-NLS-1$
		
	}

	private PdfFunction createFromDictionary(PdfDictionary dict) throws PDFException {
		// FunctionType is read as an int and decides which class is built.
		int functionType = CharUtils.toInt(dict.getResolved(FUNCTION_TYPE_KEY));
		
		if (functionType == TYPE_SAMPLED) {
			// Sampled and PostScript functions are cast to PdfStream, so a plain dictionary of
			// those types throws ClassCastException.
			return new SampledFunction((PdfStream) dict);
		} else if (functionType == TYPE_EXPONENTIAL) {
			return new ExponentialFunction(dict);
		} else if (functionType == TYPE_STITCHING) {
			return new StitchingFunction(dict, this);
		} else if (functionType == TYPE_POSTSCRIPT) {
			return new PostScriptCalculatorFunction((PdfStream) dict);
		}
		
		// Any other FunctionType value, such as 1, is rejected.
		throw new PDFException("Unable to handle functions of type " + functionType);  //$NON-NLS-1$
	}

}
