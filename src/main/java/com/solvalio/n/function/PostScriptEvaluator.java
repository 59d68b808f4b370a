/*
 * Runs the parsed program on one input vector. Inputs are clamped to the domain, pushed as Doubles
 * onto a fresh stack, and the program is executed. Results are then popped from the top into the
 * output array from the last index down, and each is clamped to its range. inputBuffer is reused
 * across calls with the same input length.
 */
package com.solvalio.n.function;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.support.CharUtils;

import java.util.Stack;

public class PostScriptEvaluator implements FunctionEvaluator {

	private PostScriptCalculatorFunction owner;
	private float[] inputBuffer;
	
	PostScriptEvaluator(PostScriptCalculatorFunction owner) {
		this.owner = owner;
	}

	@Override
	public float[] evaluate(float[] x, float[] output) throws PDFException {
		if (inputBuffer == null || inputBuffer.length != x.length) {
			inputBuffer = new float[x.length];
		}
		
		// The domain needs at least one pair per input.
		if (owner.domain.length < x.length) {
			throw new PDFException("Function domain does not match number of inputs."); //$NON-NLS-1$
		}
		
		for (int i = 0; i < x.length; i++) {
			inputBuffer[i] = Math.min(Math.max(x[i], owner.domain[i][0]), owner.domain[i][1]);
		}
				
		Stack<Object> stack = new Stack<Object>();
	
		for (int i = 0; i < x.length; i++) {
		    stack.push(new Double(inputBuffer[i]));
		}
		
		owner.program.execute(stack);
		
		// A new array of range.length entries replaces output when output is null or its length
		// differs from the stack size.
		if (output == null || output.length != stack.size()) {
			output = new float[owner.range.length];
		}
		
		// With stack [a, b, c] and an output of length 3, c goes to output[2], b to output[1] and
		// a to output[0]; popping stops early if the stack empties.
		for (int i = output.length-1; stack.size() > 0 && i >= 0; i--) {
			output[i] = CharUtils.toFloat(stack.pop());
			if (i < owner.range.length) {
				output[i] = Math.min(Math.max(output[i], owner.range[i][0]), owner.range[i][1]);  
			}
		}
		
		return output;
	}
	
}
