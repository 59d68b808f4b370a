package com.solvalio.n.function;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.support.CharUtils;

/**
 * Superclass for all handlers of PDF functions.
 * FunctionType 0, 2, 3 and 4 extend this class
 */
public abstract class PdfFunction {

	protected float[][] domain;
	protected float[][] range;

	private static final String DOMAIN_KEY = "Domain"; //$NON-NLS-1$
	private static final String RANGE_KEY = "Range"; //$NON-NLS-1$

	public PdfFunction() {

	}

	/**
	 * Domain must be present. Values are read in pairs and an odd trailing value is dropped, so [0
	 * 1 0 0.5 2] gives two pairs. Range is optional and stays null when absent.
	 */
	PdfFunction(PdfDictionary functionDict) throws PDFException {
		PdfArray domainArray = (PdfArray) functionDict.getResolved(DOMAIN_KEY);
		domain = new float[domainArray.size() / 2][2];
		
		for (int i = 0; i + 1 < domainArray.size(); i += 2) {
			domain[i / 2][0] = CharUtils.toFloat(domainArray.getResolved(i));
			domain[i / 2][1] = CharUtils.toFloat(domainArray.getResolved(i + 1));
		}
		
		PdfArray rangeArray = (PdfArray) functionDict.getResolved(RANGE_KEY);
		range = readFloatPairs(rangeArray);
	}

	/**
	 * Parse a single function object, which may be a dictionary describing the
	 * function, or an array of function dictionaries. Create and return the
	 * corresponding Function object.
	 * 
	 * @throws PDFException
	 */

	public static PdfFunction parseFunction(PdfObject fo, FontLoader fl) throws PDFException {
		PdfFunction func;

		// A dictionary loads a single function, and an array becomes a FunctionArray with one
		// loaded function per entry. Any other object throws.
		if (fo instanceof PdfDictionary) {
			return fl.loadFunction(fo);
		} else if (fo instanceof PdfArray) {
			PdfArray funcarray = (PdfArray) fo;

			PdfFunction[] functions = new PdfFunction[funcarray.size()];
			for (int i = 0; i < functions.length; i++) {
				functions[i] = fl.loadFunction(funcarray.getResolved(i));
			}

			func = new FunctionArray(functions);
		} else
			throw new PDFException("Invalid function entry in shading definition: " + fo); //$NON-NLS-1$

		return func;
	}

	/*
	 * Convert an array of numbers to arrays of pairs of numbers.
	 */
	protected float[][] readFloatPairs(PdfArray pairs) throws PDFException {
		if (pairs != null) {
			float[][] v = new float[pairs.size() / 2][2];
			for (int i = 0; i + 1 < pairs.size(); i += 2) {
				v[i / 2][0] = CharUtils.toFloat(pairs.getResolved(i));
				v[i / 2][1] = CharUtils.toFloat(pairs.getResolved(i + 1));
			}
			return v;
		}
		return null;
	}

	/**
	 * Each call returns a new evaluator, so evaluators need not be shared.
	 */
	public abstract FunctionEvaluator createEvaluator();
	
	/**
	 * Only the first min(data.length, ranges.length) values are clamped. The lower bound is
	 * applied first, so for an inverted pair the upper bound wins.
	 */
	protected void clampToRanges(float[] data, float[][] ranges){
		
		for (int i = 0; i < data.length && i < ranges.length; i++) {
			data[i] = Math.max(data[i], ranges[i][0]);
			data[i] = Math.min(data[i], ranges[i][1]);
		}
	}

	public float[][] getRange(){
		return range;
	}
	
}
