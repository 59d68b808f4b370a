package com.solvalio.n.function;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.support.CharUtils;

public class SampledFunction extends PdfFunction {

	/**
	 * The number of samples provided for each dimension of the domain
	 */
	int[] sizes;
	
	/**
	 * Number of bits used to represent each sample
	 */
	int bitsPerSample;
	
	/**
	 * Computed once from bitsPerSample
	 */
	long maxSample;

	/**
	 * Maps each input dimension onto the sample table; defaults to
	 * [0, size - 1] for each dimension
	 */
	float encode[][];

	/**
	 * The decode array is like range: an array of [number of components] pairs
	 * of floats
	 */
	float decode[][];

	/**
	 * Decoded sample data of the function stream.
	 */
	byte[] samples;

	private static final String SIZE_KEY = "Size"; //$NON-NLS-1$
	private static final String BITS_PER_SAMPLE_KEY = "BitsPerSample"; //$NON-NLS-1$
	private static final String ENCODE_KEY = "Encode"; //$NON-NLS-1$
	private static final String DECODE_KEY = "Decode"; //$NON-NLS-1$
	
	public SampledFunction(PdfStream funcStream) throws PDFException {
		super(funcStream);

		samples = funcStream.getDecodedData();

		PdfArray sizeArray = (PdfArray) funcStream.getResolved(SIZE_KEY);
		sizes = new int[sizeArray.size()];
		for (int i = 0; i < sizeArray.size(); i++) {
			sizes[i] = CharUtils.toInt(sizeArray.getResolved(i));
		}

		bitsPerSample = CharUtils.toInt(funcStream.getResolved(BITS_PER_SAMPLE_KEY));
		
		// 8 bits gives 255 and 16 bits gives 65535. A long is used so that 32 bits gives
		// 4294967295 without overflow.
		maxSample = (long) Math.pow(2, bitsPerSample) - 1;
		
		encode = readFloatPairs((PdfArray) funcStream.getResolved(ENCODE_KEY));
		
		// The default Encode maps each input onto the full sample index range, so Size 5 gives [0,
		// 4].
		if (encode == null) {
			encode = new float[sizes.length][2];
			for (int i = 0; i < sizes.length; i++) {
				encode[i][0] = 0;
				encode[i][1] = sizes[i] - 1;
			}
		}
	
		decode = readFloatPairs((PdfArray) funcStream.getResolved(DECODE_KEY));
		
		// Decode falls back to Range and stays null when Range is also absent.
		if (decode == null) {
			decode = range;
		}
		
		// Every input dimension needs a Size entry and an Encode pair. Extra entries beyond the
		// domain are allowed.
		if (sizes.length < domain.length || encode.length < domain.length) {
			throw new PDFException("Size or Encode array does not match function domain."); //$NON-NLS-1$
		}
		
		// When a range exists, decode must have at least as many pairs as range.
		if (range != null && (decode == null || decode.length < range.length)) {
			throw new PDFException("Decode array does not match function range."); //$NON-NLS-1$
		}
		
	}

	@Override
	public FunctionEvaluator createEvaluator() {
		// The evaluator is chosen by the number of inputs. One input gets linear interpolation,
		// two get bilinear, and any other count gets multilinear.
		if (domain.length == 1) {
			return new LinearSampledEvaluator(this);
		} else if (domain.length == 2) {
			return new BilinearSampledEvaluator(this);
		} else {
			return new MultilinearSampledEvaluator(this);
		}
	}

}
