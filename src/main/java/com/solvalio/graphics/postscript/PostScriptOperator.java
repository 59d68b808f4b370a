/*
 * Implements the operators of a type 4 calculator function as shared instances, looked up by name
 * and run against an operand stack of Integer, Double, Boolean and PostScriptBlock values. Each
 * instance keeps its position in the name table as a code, and run switches on that code. Integer
 * results of add, sub, mul and neg go through a long so an overflow turns into a Double. An empty
 * stack or a wrong operand type surfaces as a PDFException naming the operator.
 */
package com.solvalio.graphics.postscript;

import com.solvalio.pdf.PDFException;

import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * The operators of PostScript calculator functions (PDF type 4): arithmetic, relational, boolean,
 * bitwise, conditional and stack operators. Integers stay integers where PostScript keeps them so.
 */
public class PostScriptOperator {
	/**
	 * Each name's position is its code in run: abs is 0 and roll, the last, is 41 and falls to the
	 * default branch, so new names must be appended together with matching cases.
	 */
	private static final String[] NAMES = { "abs", "add", "atan", "ceiling", "cos", "cvi", "cvr", "div", "exp", "floor",
			"idiv", "ln", "log", "mod", "mul", "neg", "round", "sin", "sqrt", "sub", "truncate", "and", "bitshift", "eq",
			"false", "ge", "gt", "le", "lt", "ne", "not", "or", "true", "xor", "if", "ifelse", "copy", "dup", "exch",
			"index", "pop", "roll" };
	/**
	 * Filled once by the static block; instances hold no per-call state, so one instance serves
	 * every program.
	 */
	private static final Map<String, PostScriptOperator> OPERATORS = new HashMap<String, PostScriptOperator>();

	static {
		for (int i = 0; i < NAMES.length; i++) {
			OPERATORS.put(NAMES[i], new PostScriptOperator(i, NAMES[i]));
		}
	}

	private int code;
	private String name;

	private PostScriptOperator(int code, String name) {
		this.code = code;
		this.name = name;
	}

	/**
	 * The operator with this name, or null when there is none.
	 */
	public static PostScriptOperator forName(String name) {
		return OPERATORS.get(name);
	}

	public String getName() {
		return name;
	}

	/**
	 * Pops on an empty stack and casts on wrong types are not checked one by one; they are caught
	 * here and rethrown with the operator name.
	 */
	public void execute(Stack<Object> s) throws PDFException {
		try {
			run(s);
		} catch (EmptyStackException e) {
			throw new PDFException("Stack underflow in PostScript function at " + name); //$NON-NLS-1$
		} catch (ClassCastException e) {
			throw new PDFException("Type check error in PostScript function at " + name); //$NON-NLS-1$
		}
	}

	private void run(Stack<Object> s) throws PDFException {
		Object a;
		Object b;
		switch (code) {
		case 0: // abs
			a = s.pop();
			s.push(a instanceof Integer ? (Object) Integer.valueOf(Math.abs((Integer) a)) : Double.valueOf(Math.abs(num(a))));
			break;
		case 1: // add
			b = s.pop();
			a = s.pop();
			// Widening both ints first makes 2147483647 1 add give 2147483648.0 instead of
			// wrapping; mixed operands add as doubles.
			s.push(a instanceof Integer && b instanceof Integer ? intResult((long) (Integer) a + (Integer) b) : Double.valueOf(num(a) + num(b)));
			break;
		case 2: // atan: degrees 0..360 of num/den
			b = s.pop();
			a = s.pop();
			double deg = Math.toDegrees(Math.atan2(num(a), num(b)));
			// atan2 returns -180..180 and negatives are shifted up: 1 -1 atan gives 135, -1 -1
			// atan gives -135 + 360 = 225.
			s.push(Double.valueOf(deg < 0 ? deg + 360 : deg));
			break;
		case 3: // ceiling
			a = s.pop();
			s.push(a instanceof Integer ? a : Double.valueOf(Math.ceil(num(a))));
			break;
		case 4: // cos (degrees)
			s.push(Double.valueOf(Math.cos(Math.toRadians(num(s.pop())))));
			break;
		case 5: // cvi
			// The int cast drops the fraction toward zero, so -3.7 cvi is -3.
			s.push(Integer.valueOf((int) num(s.pop())));
			break;
		case 6: // cvr
			s.push(Double.valueOf(num(s.pop())));
			break;
		case 7: // div
			b = s.pop();
			a = s.pop();
			s.push(Double.valueOf(num(a) / num(b)));
			break;
		case 8: // exp
			b = s.pop();
			a = s.pop();
			s.push(Double.valueOf(Math.pow(num(a), num(b))));
			break;
		case 9: // floor
			a = s.pop();
			s.push(a instanceof Integer ? a : Double.valueOf(Math.floor(num(a))));
			break;
		case 10: // idiv
			b = s.pop();
			a = s.pop();
			// Both operands must be Integer or the cast fails as a type check; Java division
			// truncates, so -7 2 idiv is -3.
			int divisor = (Integer) b;
			if (divisor == 0) {
				throw new PDFException("Division by zero in PostScript function"); //$NON-NLS-1$
			}
			s.push(Integer.valueOf((Integer) a / divisor));
			break;
		case 11: // ln
			s.push(Double.valueOf(Math.log(num(s.pop()))));
			break;
		case 12: // log
			s.push(Double.valueOf(Math.log10(num(s.pop()))));
			break;
		case 13: // mod
			b = s.pop();
			a = s.pop();
			if ((Integer) b == 0) {
				throw new PDFException("Division by zero in PostScript function"); //$NON-NLS-1$
			}
			// The result takes the dividend's sign: -7 3 mod is -1 and 7 -3 mod is 1.
			s.push(Integer.valueOf((Integer) a % (Integer) b));
			break;
		case 14: // mul
			b = s.pop();
			a = s.pop();
			s.push(a instanceof Integer && b instanceof Integer ? intResult((long) (Integer) a * (Integer) b) : Double.valueOf(num(a) * num(b)));
			break;
		case 15: // neg
			a = s.pop();
			s.push(a instanceof Integer ? intResult(-(long) (Integer) a) : Double.valueOf(-num(a)));
			break;
		case 16: // round: halves go up
			a = s.pop();
			// Adding 0.5 then flooring sends halves up, so 2.5 gives 3.0 and -2.5 gives -2.0;
			// integers pass through.
			s.push(a instanceof Integer ? a : Double.valueOf(Math.floor(num(a) + 0.5)));
			break;
		case 17: // sin (degrees)
			s.push(Double.valueOf(Math.sin(Math.toRadians(num(s.pop())))));
			break;
		case 18: // sqrt
			s.push(Double.valueOf(Math.sqrt(num(s.pop()))));
			break;
		case 19: // sub
			b = s.pop();
			a = s.pop();
			s.push(a instanceof Integer && b instanceof Integer ? intResult((long) (Integer) a - (Integer) b) : Double.valueOf(num(a) - num(b)));
			break;
		case 20: // truncate
			a = s.pop();
			double t = num(a);
			// Rounds toward zero and stays real: -2.7 gives -2.0, 2.7 gives 2.0.
			s.push(a instanceof Integer ? a : Double.valueOf(t < 0 ? Math.ceil(t) : Math.floor(t)));
			break;
		case 21: // and
		case 31: // or
		case 33: // xor
			b = s.pop();
			a = s.pop();
			// The lower operand's type picks boolean or bitwise logic; a mixed pair fails on the
			// other operand's cast.
			if (a instanceof Boolean) {
				boolean x = (Boolean) a;
				boolean y = (Boolean) b;
				s.push(Boolean.valueOf(code == 21 ? x && y : code == 31 ? x || y : x ^ y));
			} else {
				int x = (Integer) a;
				int y = (Integer) b;
				s.push(Integer.valueOf(code == 21 ? x & y : code == 31 ? x | y : x ^ y));
			}
			break;
		case 22: // bitshift
			b = s.pop();
			a = s.pop();
			int shift = (Integer) b;
			// A non-negative count shifts left, a negative one shifts right by its magnitude: 1 3
			// bitshift is 8, 8 -2 bitshift is 2.
			s.push(Integer.valueOf(shift >= 0 ? (Integer) a << shift : (Integer) a >>> -shift));
			break;
		case 23: // eq
		case 29: // ne
			b = s.pop();
			a = s.pop();
			// Booleans compare with equals, so true and 1 differ; numbers compare as doubles, so 1
			// and 1.0 are equal.
			boolean eq = a instanceof Boolean || b instanceof Boolean ? a.equals(b) : num(a) == num(b);
			s.push(Boolean.valueOf(code == 23 ? eq : !eq));
			break;
		case 24: // false
			s.push(Boolean.FALSE);
			break;
		case 25: // ge
		case 26: // gt
		case 27: // le
		case 28: // lt
			b = s.pop();
			a = s.pop();
			double x = num(a);
			double y = num(b);
			s.push(Boolean.valueOf(code == 25 ? x >= y : code == 26 ? x > y : code == 27 ? x <= y : x < y));
			break;
		case 30: // not
			a = s.pop();
			// Inverts a boolean or flips every bit of an integer: 0 not is -1.
			s.push(a instanceof Boolean ? (Object) Boolean.valueOf(!(Boolean) a) : Integer.valueOf(~(Integer) a));
			break;
		case 32: // true
			s.push(Boolean.TRUE);
			break;
		case 34: // if
			b = s.pop();
			a = s.pop();
			// The procedure is on top with the condition beneath; the block runs on the same
			// stack, so its results stay there.
			if ((Boolean) a) {
				((PostScriptBlock) b).execute(s);
			}
			break;
		case 35: // ifelse
			Object no = s.pop();
			Object yes = s.pop();
			// Pops the false procedure first, then the true one, then the condition.
			a = s.pop();
			((PostScriptBlock) ((Boolean) a ? yes : no)).execute(s);
			break;
		case 36: // copy
			int n = (Integer) s.pop();
			// size is fixed before pushing, so each copy reads from the original top n: a b c 2
			// copy gives a b c b c.
			int size = s.size();
			for (int i = 0; i < n; i++) {
				s.push(s.get(size - n + i));
			}
			break;
		case 37: // dup
			s.push(s.peek());
			break;
		case 38: // exch
			b = s.pop();
			a = s.pop();
			s.push(b);
			s.push(a);
			break;
		case 39: // index
			int idx = (Integer) s.pop();
			// 0 index repeats the top, 1 index the item below it; an index past the stack depth is
			// reported as underflow.
			if (idx < 0 || idx >= s.size()) {
				throw new EmptyStackException();
			}
			s.push(s.get(s.size() - 1 - idx));
			break;
		case 40: // pop
			s.pop();
			break;
		default: // roll: n j roll
			int j = (Integer) s.pop();
			int count = (Integer) s.pop();
			// A count beyond the stack depth is reported as underflow; a count of 0 leaves the
			// stack alone.
			if (count < 0 || count > s.size()) {
				throw new EmptyStackException();
			}
			if (count > 0) {
				Object[] top = new Object[count];
				for (int i = count - 1; i >= 0; i--) {
					top[i] = s.pop();
				}
				// Normalizes j into 0..count-1 so negative rolls work: count 3 with j -1 gives 2,
				// turning a b c into b c a, while j 1 turns it into c a b.
				int shiftBy = ((j % count) + count) % count;
				for (int i = 0; i < count; i++) {
					s.push(top[(i - shiftBy + count) % count]);
				}
			}
			break;
		}
	}

	private static double num(Object o) {
		return ((Number) o).doubleValue();
	}

	private static Object intResult(long v) {
		// Stays an Integer when the value fits in 32 bits, otherwise becomes a Double.
		return v == (int) v ? (Object) Integer.valueOf((int) v) : Double.valueOf(v);
	}
}
