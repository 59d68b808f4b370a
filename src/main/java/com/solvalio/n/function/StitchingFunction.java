/*
 * Reads the subfunctions, Bounds and Encode arrays of a FunctionType 3 dictionary into package
 * fields that StitchingEvaluator, created on each call of createEvaluator, works from. Domain and
 * range come from the superclass constructor.
 */
package com.solvalio.n.function;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.support.CharUtils;

public class StitchingFunction extends PdfFunction {

	PdfFunction[] functions;
	double[] bounds;
	double[] encode;
	
	private static final String FUNCTIONS_KEY = "Functions"; //$NON-NLS-1$
	private static final String BOUNDS_KEY = "Bounds"; //$NON-NLS-1$
	private static final String ENCODE_KEY = "Encode"; //$NON-NLS-1$
	
	public StitchingFunction(PdfDictionary shadingDict, FunctionFactory factory) throws PDFException {
		super(shadingDict);

		// Functions, Bounds and Encode are all read without null checks, so each must be present.
		PdfArray fnArray = (PdfArray) shadingDict.getResolved(FUNCTIONS_KEY);
		functions = new PdfFunction[fnArray.size()];
		
		for (int i = 0; i < fnArray.size(); i++) {
			// Each resolved entry goes through the given factory, so subfunctions are built by the
			// same rules as top-level functions.
			functions[i] = factory.getFunction(fnArray.getResolved(i));
		}
		
		PdfArray boundsArray = (PdfArray) shadingDict.getResolved(BOUNDS_KEY);
		bounds = new double[boundsArray.size()];
		
		for (int i = 0; i < boundsArray.size(); i++) {
			// Bounds and Encode are kept as flat double arrays in their original order.
			bounds[i] = CharUtils.toDouble(boundsArray.getResolved(i));
		}
		
		PdfArray encodeArray = (PdfArray) shadingDict.getResolved(ENCODE_KEY);
		encode = new double[encodeArray.size()];
		
		for (int i = 0; i < encodeArray.size(); i++) {
			encode[i] = CharUtils.toDouble(encodeArray.getResolved(i));
		}
	
	}

	@Override
	public FunctionEvaluator createEvaluator() {
		return new StitchingEvaluator(this);
	}
	
}
