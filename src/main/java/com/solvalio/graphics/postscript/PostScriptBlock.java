/*
 * Holds one parsed procedure of a calculator function and runs it in order against a shared
 * operand stack. Operators act on the stack directly; any other item is unwrapped and its value
 * pushed, so a nested block arrives on the stack as a procedure for if or ifelse to run.
 */
package com.solvalio.graphics.postscript;

import com.solvalio.pdf.PDFException;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * A procedure of a PostScript calculator function: operands and operators run in order.
 */
public class PostScriptBlock {
	private PostScriptBlock parent;
	private List<Object> items = new ArrayList<Object>();

	public PostScriptBlock(PostScriptBlock parent) {
		this.parent = parent;
	}

	public PostScriptBlock getParent() {
		return parent;
	}

	/**
	 * Appends a PostScriptObject (pushed when run) or a PostScriptOperator (executed when run).
	 */
	public void add(Object item) {
		items.add(item);
	}

	public void execute(Stack<Object> stack) throws PDFException {
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			if (item instanceof PostScriptOperator) {
				((PostScriptOperator) item).execute(stack);
			} else {
				stack.push(((PostScriptObject) item).getValue());
			}
		}
	}
}
