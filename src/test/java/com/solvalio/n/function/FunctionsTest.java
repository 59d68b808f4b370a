/*
 * Builds PDF functions of types 0, 2, 3 and 4, plus the Identity name, and turns each into an
 * evaluator through FunctionFactory. It checks outputs at chosen inputs, covering clamping,
 * stitching at a bound, sample interpolation and PostScript stack operators.
 */
package com.solvalio.n.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.RealNumber;

import org.junit.jupiter.api.Test;

public class FunctionsTest {
	static PdfArray arr(double... values) {
		PdfArray a = new PdfArray();
		for (double v : values) {
			// Whole values become PdfInteger and all others RealNumber, so arr(0.5) holds a real;
			// the cast lets both branches share the PdfObject type.
			a.add(v == (int) v ? (PdfObject) new PdfInteger((int) v) : new RealNumber(v));
		}
		return a;
	}

	static PdfDictionary exponential(double c0, double c1, double n) {
		PdfDictionary d = new PdfDictionary();
		d.put("FunctionType", new PdfInteger(2));
		d.put("Domain", arr(0, 1));
		d.put("C0", arr(c0));
		d.put("C1", arr(c1));
		d.put("N", new RealNumber(n));
		return d;
	}

	static float eval(PdfObject f, float... x) throws PDFException {
		// Passes null as the second argument of evaluate and keeps only the first output.
		return new FunctionFactory().getFunction(f).createEvaluator().evaluate(x, null)[0];
	}

	static PdfStream stream(PdfDictionary d, byte[] data) {
		PdfStream s = new PdfStream(d);
		s.setRawData(data);
		return s;
	}

	@Test
	public void exponential() throws PDFException {
		// Type 2 computes C0 + x^N * (C1 - C0), here 0 + 0.5^2 * 1 = 0.25.
		assertEquals(0.25f, eval(exponential(0, 1, 2), 0.5f), 1e-6);
		// Input is clamped to the domain
		assertEquals(1f, eval(exponential(0, 1, 2), 3f), 1e-6);
	}

	@Test
	public void stitching() throws PDFException {
		PdfDictionary d = new PdfDictionary();
		d.put("FunctionType", new PdfInteger(3));
		d.put("Domain", arr(0, 1));
		PdfArray fns = new PdfArray();
		fns.add(exponential(0, 1, 1));
		fns.add(exponential(1, 0, 1));
		d.put("Functions", fns);
		d.put("Bounds", arr(0.5));
		d.put("Encode", arr(0, 1, 0, 1));
		// Bounds 0.5 splits the domain. 0.25 lies in [0, 0.5], which Encode maps to 0.5, and the
		// rising first function gives 0.5.
		assertEquals(0.5f, eval(d, 0.25f), 1e-6);
		// At the bound either piece gives 1: the first at its end, or the second, falling from 1,
		// at its start.
		assertEquals(1f, eval(d, 0.5f), 1e-6);
		// In the second piece 0.75 is encoded to 0.5, and 1 - 0.5 = 0.5.
		assertEquals(0.5f, eval(d, 0.75f), 1e-6);
	}

	@Test
	public void sampled() throws PDFException {
		PdfDictionary d = new PdfDictionary();
		d.put("FunctionType", new PdfInteger(0));
		d.put("Domain", arr(0, 1));
		d.put("Range", arr(0, 1));
		d.put("Size", arr(3));
		d.put("BitsPerSample", new PdfInteger(8));
		PdfStream s = stream(d, new byte[] { 0, (byte) 128, (byte) 255 });
		// With three samples, 0.25 lands halfway between the samples 0 and 128, giving 64. The
		// 8-bit value is then scaled by 255 into Range.
		assertEquals(64 / 255f, eval(s, 0.25f), 1e-4);
		assertEquals(1f, eval(s, 1f), 1e-6);

		// Two inputs, 4-bit samples: bilinear interpolation of 0, 15, 15, 0
		PdfDictionary d2 = new PdfDictionary();
		d2.put("FunctionType", new PdfInteger(0));
		d2.put("Domain", arr(0, 1, 0, 1));
		d2.put("Range", arr(0, 1));
		d2.put("Size", arr(2, 2));
		d2.put("BitsPerSample", new PdfInteger(4));
		PdfStream s2 = stream(d2, new byte[] { 0x0F, (byte) 0xF0 });
		assertEquals(0.5f, eval(s2, 0.5f, 0.5f), 1e-4);
		// The first input varies fastest, so (1, 0) picks the second sample, 15, which is the top
		// of the 4-bit range and gives 1.
		assertEquals(1f, eval(s2, 1f, 0f), 1e-4);
	}

	@Test
	public void postScript() throws PDFException {
		PdfDictionary d = new PdfDictionary();
		d.put("FunctionType", new PdfInteger(4));
		d.put("Domain", arr(0, 1));
		d.put("Range", arr(0, 1));
		PdfStream s = stream(d, "{ 2 mul 1 exch sub }".getBytes());
		// 0.25 doubled is 0.5, and "1 exch sub" leaves 1 - 0.5 = 0.5.
		assertEquals(0.5f, eval(s, 0.25f), 1e-6);

		// duplicate gives this stream its own dictionary rather than sharing d.
		PdfStream cond = stream((PdfDictionary) d.duplicate(), "{ dup 0.5 gt { pop 1 } { pop 0 } ifelse }".getBytes());
		assertEquals(1f, eval(cond, 0.7f), 1e-6);
		assertEquals(0f, eval(cond, 0.2f), 1e-6);
		// Here the comparison consumes the input, so each branch only has to push its result.
		PdfStream lt = stream((PdfDictionary) d.duplicate(), "{ 0.5 lt { 1 } { 0 } ifelse }".getBytes());
		assertEquals(1f, eval(lt, 0.2f), 1e-6);
		assertEquals(0f, eval(lt, 0.7f), 1e-6);

		PdfDictionary d3 = new PdfDictionary();
		d3.put("FunctionType", new PdfInteger(4));
		d3.put("Domain", arr(0, 1));
		d3.put("Range", arr(0, 10, 0, 10, 0, 10));
		PdfStream roll = stream(d3, "{ pop 1 2 3 3 1 roll }".getBytes());
		// Range lists three pairs, so the function has three outputs; "3 1 roll" turns 1 2 3 into
		// 3 1 2.
		float[] out = new FunctionFactory().getFunction(roll).createEvaluator().evaluate(new float[] { 0 }, null);
		assertEquals(3f, out[0], 1e-6);
		assertEquals(1f, out[1], 1e-6);
		assertEquals(2f, out[2], 1e-6);
	}

	@Test
	public void unknownOperatorAndIdentity() throws PDFException {
		PdfDictionary d = new PdfDictionary();
		d.put("FunctionType", new PdfInteger(4));
		d.put("Domain", arr(0, 1));
		d.put("Range", arr(0, 1));
		try {
			// The unknown operator is rejected while getFunction builds the function, before any
			// evaluation.
			new FunctionFactory().getFunction(stream(d, "{ foo }".getBytes()));
			fail();
		} catch (PDFException expected) {
		}
		// The name Identity returns its input unchanged.
		assertEquals(0.3f, eval(new PdfName("Identity"), 0.3f), 1e-6);
	}
}
