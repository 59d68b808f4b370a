/*
 * Reads the exponent N and the optional C0 and C1 arrays of a FunctionType 2 dictionary into
 * package fields used by ExponentialEvaluator. The superclass constructor supplies domain and
 * range, and createEvaluator returns a new evaluator on each call.
 */
package com.solvalio.n.function;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.support.CharUtils;

/**
 * Implements FunctionType 2 PDF functions
 */
public class ExponentialFunction extends PdfFunction {

	double[] c0Values;
	double[] c1Values;

	double exponent;
	
	private static final String C0_KEY = "C0"; //$NON-NLS-1$
	private static final String C1_KEY = "C1"; //$NON-NLS-1$
	private static final String N_KEY = "N"; //$NON-NLS-1$
	
	public ExponentialFunction(PdfDictionary funcDict) throws PDFException {
		super(funcDict);

		// N is converted to a double.
		exponent = CharUtils.toDouble(funcDict.getResolved(N_KEY));

		PdfArray c0Array = (PdfArray) funcDict.getResolved(C0_KEY);
		// When C0 is absent, c0Values stays null; the same holds for C1 and c1Values.
		if (c0Array != null) {
			c0Values = new double[c0Array.size()];
			for (int i = 0; i < c0Array.size(); i++) {
				c0Values[i] = CharUtils.toDouble(c0Array.getResolved(i));
			}
		}

		PdfArray c1Array = (PdfArray) funcDict.getResolved(C1_KEY);
		if (c1Array != null) {
			c1Values = new double[c1Array.size()];
			for (int i = 0; i < c1Array.size(); i++) {
				c1Values[i] = CharUtils.toDouble(c1Array.getResolved(i));
			}
		}

	}

	@Override
	public FunctionEvaluator createEvaluator() {
		return new ExponentialEvaluator(this);
	}

}
