/*
 * Wraps one operand value, which PostScriptBlock unwraps and pushes unchanged every time its
 * procedure runs.
 */
package com.solvalio.graphics.postscript;

/**
 * An operand of a calculator program: a number, a boolean or a procedure (PostScriptBlock). It is
 * pushed onto the stack when the program runs.
 */
public class PostScriptObject {
	private Object value;

	public PostScriptObject(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
