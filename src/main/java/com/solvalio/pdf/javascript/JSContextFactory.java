/*
 * Gives every Rhino context it makes an instruction budget. makeContext creates a counting
 * context, Rhino calls observeInstructionCount while a script runs, and doTopCall sets the count
 * back to zero at the start of each top-level call, so each call gets its own budget.
 */
package com.solvalio.pdf.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EvaluatorException;

/**
 * Makes the Rhino contexts the scripts run in: interpreted (no generated classes), and stopped
 * with an error once a script runs for more than a fixed number of instructions, so a script
 * that loops forever cannot hang the library.
 */
public class JSContextFactory extends ContextFactory {
	/** Instructions after which a script is stopped. */
	static final long MAX_INSTRUCTIONS = 50000000L;
	/**
	 * Rhino reports instructions in batches of about this size, so the limit is checked roughly
	 * every 10000 instructions and a script can run up to one batch past MAX_INSTRUCTIONS before
	 * it is stopped.
	 */
	private static final int OBSERVE_EVERY = 10000;

	private static class CountingContext extends Context {
		long instructions;

		CountingContext(ContextFactory factory) {
			super(factory);
		}
	}

	@Override
	protected Context makeContext() {
		CountingContext cx = new CountingContext(this);
		cx.setLanguageVersion(Context.VERSION_ES6);
		// Level -1 selects the interpreter, which is what makes the instruction observer fire.
		cx.setOptimizationLevel(-1);
		cx.setInstructionObserverThreshold(OBSERVE_EVERY);
		return cx;
	}

	@Override
	protected void observeInstructionCount(Context cx, int instructionCount) {
		CountingContext ccx = (CountingContext) cx;
		ccx.instructions += instructionCount;
		// The count is not reset here, so a script that catches the error is stopped again.
		if (ccx.instructions > MAX_INSTRUCTIONS)
			throw new EvaluatorException("Script stopped: it ran too long"); //$NON-NLS-1$
	}

	/**
	 * Every top-level call, including each evaluateString made by the engine, starts from zero, so
	 * the limit applies per call and not per context.
	 */
	@Override
	protected Object doTopCall(org.mozilla.javascript.Callable callable, Context cx, org.mozilla.javascript.Scriptable scope,
			org.mozilla.javascript.Scriptable thisObj, Object[] args) {
		((CountingContext) cx).instructions = 0;
		return super.doTopCall(callable, cx, scope, thisObj, args);
	}
}
