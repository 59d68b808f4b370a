/*
 * Interprets a PostScript program and draws the result on a PSContentTarget. parse turns the text
 * into a token list, with procedures as nested lists; run executes it, pushing literals and
 * procedures and looking executable names up in the dictionary stack before falling back to the
 * built-in operator switch. Paths are built in device (default) space through the current matrix,
 * while the current point is kept in user space. The graphics state lives in gs; gsave and
 * grestore copy it to and from a stack. Painting, clipping and text calls pass shapes, colours and
 * strokes to the target. Type and underflow errors are turned into PDFException in execute.
 */
package com.solvalio.document.postscript;

import com.solvalio.pdf.PDFException;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs PostScript page descriptions onto a PSContentTarget. It knows the operand stack,
 * arithmetic, relational and boolean operators, procedures with if/ifelse/repeat/for/loop/exit,
 * def and dictionaries, arrays, the graphics state (gsave, grestore, CTM, line attributes, gray,
 * RGB and CMYK colour, clip), path construction and painting, and text with the standard fonts
 * (findfont, scalefont, setfont, selectfont, show, stringwidth). Images are not supported. An
 * unknown operator, a wrong operand or a syntax error throws PDFException.
 */
public class PSInterpreter {
	/**
	 * Compared by identity in markIndex, so no value a program pushes can be mistaken for a mark.
	 */
	private static final Object MARK = new Object();
	/**
	 * Identity transform with fractional metrics, so string widths come back unrounded.
	 */
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	/**
	 * A name; literal when written with a slash.
	 */
	private static final class Name {
		/**
		 * "[" and "]" are also scanned as executable names, so they reach the operator switch.
		 */
		final String name;
		final boolean literal;

		Name(String name, boolean literal) {
			this.name = name;
			this.literal = literal;
		}
	}

	/**
	 * An executable array.
	 */
	private static final class Proc {
		/**
		 * Scanned procedures are pushed as values; they run only through exec, if, ifelse, the
		 * loop operators or a dictionary lookup.
		 */
		final List<Object> body;

		Proc(List<Object> body) {
			this.body = body;
		}
	}

	/**
	 * findfont makes a size of 1; scalefont multiplies it, so "12 scalefont" gives size 12.
	 */
	private static final class PSFont {
		final String name;
		final double size;

		PSFont(String name, double size) {
			this.name = name;
			this.size = size;
		}
	}

	/**
	 * Thrown by exit, this unwinds through nested run calls up to the nearest loop operator;
	 * execute reports one that reaches the top.
	 */
	private static final class ExitLoop extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Everything gsave saves and grestore restores.
	 */
	private static final class State implements Cloneable {
		AffineTransform ctm = new AffineTransform();
		GeneralPath path = new GeneralPath();
		/**
		 * In user space, before the CTM, while path holds device coordinates; null means no
		 * current point.
		 */
		Point2D current;
		Color color = Color.black;
		float lineWidth = 1;
		int cap = BasicStroke.CAP_BUTT;
		int join = BasicStroke.JOIN_MITER;
		float miterLimit = 10;
		float[] dash;
		float dashPhase;
		PSFont font;
		/**
		 * In default space, because the path is already transformed when it is clipped.
		 */
		Area clip;

		/**
		 * ctm, path and point are copied because they are changed in place. color, font, clip and
		 * dash are shared: those operators always assign new objects and never modify them, so a
		 * saved state keeps its values.
		 */
		State copy() {
			State s = new State();
			s.ctm = new AffineTransform(ctm);
			s.path = (GeneralPath) path.clone();
			s.current = current == null ? null : (Point2D) current.clone();
			s.color = color;
			s.lineWidth = lineWidth;
			s.cap = cap;
			s.join = join;
			s.miterLimit = miterLimit;
			s.dash = dash;
			s.dashPhase = dashPhase;
			s.font = font;
			s.clip = clip;
			return s;
		}
	}

	/**
	 * The operand stack; its top is the end of the list.
	 */
	private final List<Object> stack = new ArrayList<Object>();
	/**
	 * The dictionary stack, searched from the last entry down; execute adds the user dictionary as
	 * the base.
	 */
	private final List<Map<String, Object>> dicts = new ArrayList<Map<String, Object>>();
	private final List<State> saved = new ArrayList<State>();
	private State gs = new State();
	private PSContentTarget target;

	/**
	 * Runs the program on the target.
	 */
	public void execute(String program, PSContentTarget target) throws PDFException {
		this.target = target;
		dicts.add(new HashMap<String, Object>());
		try {
			// pos is a one-element array so the nested parse calls for procedures all advance the
			// same position.
			run(parse(program, new int[] { 0 }, false));
		} catch (ExitLoop e) {
			throw new PDFException("PostScript: exit outside a loop");
		} catch (ClassCastException e) {
			throw new PDFException("PostScript: operand of the wrong type");
		} catch (IndexOutOfBoundsException e) {
			throw new PDFException("PostScript: stack underflow or index out of range");
		}
	}

	// --------------------------------------------------------------------------
	// scanner

	private static List<Object> parse(String s, int[] pos, boolean inProc) throws PDFException {
		List<Object> out = new ArrayList<Object>();
		int n = s.length();
		while (pos[0] < n) {
			char c = s.charAt(pos[0]);
			if (Character.isWhitespace(c)) {
				pos[0]++;
			} else if (c == '%') {
				// A comment runs to the end of the line; the line break itself is skipped as
				// whitespace on the next pass.
				while (pos[0] < n && s.charAt(pos[0]) != '\n' && s.charAt(pos[0]) != '\r') {
					pos[0]++;
				}
			} else if (c == '{') {
				pos[0]++;
				out.add(new Proc(parse(s, pos, true)));
			} else if (c == '}') {
				pos[0]++;
				if (!inProc) {
					throw new PDFException("PostScript: unmatched }");
				}
				return out;
			} else if (c == '(') {
				out.add(readString(s, pos));
			} else if (c == '<') {
				// The hex text is taken up to the first '>', and whitespace inside is ignored. Odd
				// length gets a trailing 0: "<414>" becomes "4140", giving two characters with
				// codes 0x41 and 0x40.
				int end = s.indexOf('>', pos[0]);
				if (end < 0) {
					throw new PDFException("PostScript: unterminated hex string");
				}
				String hex = s.substring(pos[0] + 1, end).replaceAll("\\s", "");
				if (hex.length() % 2 == 1) {
					hex += "0";
				}
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < hex.length(); i += 2) {
					try {
						sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
					} catch (NumberFormatException e) {
						throw new PDFException("PostScript: syntax error in hex string");
					}
				}
				out.add(sb.toString());
				pos[0] = end + 1;
			} else if (c == '[' || c == ']') {
				pos[0]++;
				out.add(new Name(String.valueOf(c), false));
			} else {
				int start = pos[0];
				boolean literal = c == '/';
				if (literal) {
					start++;
					pos[0]++;
				}
				// Any delimiter ends a token, so "/a/b" gives two names and "1{" ends the number
				// before the brace.
				while (pos[0] < n && !Character.isWhitespace(s.charAt(pos[0])) && "{}()<>[]/%".indexOf(s.charAt(pos[0])) < 0) {
					pos[0]++;
				}
				String token = s.substring(start, pos[0]);
				// Literal names are never numbers: "/12" is the name "12".
				Object number = literal ? null : toNumber(token);
				out.add(number != null ? number : new Name(token, literal));
			}
		}
		if (inProc) {
			throw new PDFException("PostScript: unmatched {");
		}
		return out;
	}

	/**
	 * Every number is a Double. The radix form base#digits is read as an integer, so "16#FF" gives
	 * 255 and "8#17" gives 15; a '#' at the start is not a radix.
	 */
	private static Object toNumber(String token) {
		try {
			int hash = token.indexOf('#');
			if (hash > 0) {
				return Double.valueOf(Integer.parseInt(token.substring(hash + 1), Integer.parseInt(token.substring(0, hash))));
			}
			return Double.valueOf(token);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Balanced parentheses stay in the text: "(a(b)c)" gives a(b)c. An octal escape takes up to
	 * three digits, and its value is masked to 8 bits. A backslash before a newline is dropped,
	 * and any other escaped character is kept as it is, so "\(" gives "(".
	 */
	private static String readString(String s, int[] pos) throws PDFException {
		StringBuilder sb = new StringBuilder();
		int depth = 0;
		pos[0]++;
		while (pos[0] < s.length()) {
			char c = s.charAt(pos[0]++);
			if (c == '\\' && pos[0] < s.length()) {
				char e = s.charAt(pos[0]++);
				int octal = "01234567".indexOf(e);
				if (octal >= 0) {
					int v = octal;
					for (int i = 0; i < 2 && pos[0] < s.length() && "01234567".indexOf(s.charAt(pos[0])) >= 0; i++) {
						v = v * 8 + (s.charAt(pos[0]++) - '0');
					}
					sb.append((char) (v & 0xff));
				} else {
					int k = "nrtbf".indexOf(e);
					if (k >= 0) {
						sb.append("\n\r\t\b\f".charAt(k));
					} else if (e != '\n') {
						sb.append(e);
					}
				}
			} else if (c == '(') {
				depth++;
				sb.append(c);
			} else if (c == ')') {
				// The test happens before the decrement, so only the ) at depth 0 ends the string.
				if (depth-- == 0) {
					return sb.toString();
				}
				sb.append(c);
			} else {
				sb.append(c);
			}
		}
		throw new PDFException("PostScript: unterminated string");
	}

	// --------------------------------------------------------------------------
	// execution

	private void run(List<Object> tokens) throws PDFException {
		for (int i = 0; i < tokens.size(); i++) {
			Object t = tokens.get(i);
			if (t instanceof Name && !((Name) t).literal) {
				execName(((Name) t).name);
			} else {
				push(t);
			}
		}
	}

	/**
	 * Dictionaries are searched before the built-in operators, newest first, so "/add {...} def"
	 * replaces add for the rest of the program.
	 */
	private void execName(String name) throws PDFException {
		for (int i = dicts.size() - 1; i >= 0; i--) {
			if (dicts.get(i).containsKey(name)) {
				exec(dicts.get(i).get(name));
				return;
			}
		}
		operator(name);
	}

	/**
	 * A dictionary value that is a procedure runs, while any other value is pushed: "/x 5 def x"
	 * pushes 5.
	 */
	private void exec(Object o) throws PDFException {
		if (o instanceof Proc) {
			run(((Proc) o).body);
		} else if (o instanceof Name && !((Name) o).literal) {
			execName(((Name) o).name);
		} else {
			push(o);
		}
	}

	private void push(Object o) {
		stack.add(o);
	}

	/**
	 * An empty stack throws IndexOutOfBoundsException, which execute reports as stack underflow.
	 */
	private Object pop() {
		return stack.remove(stack.size() - 1);
	}

	/**
	 * Every number on the stack is a Double; any other type throws ClassCastException.
	 */
	private double num() {
		return ((Double) pop()).doubleValue();
	}

	/**
	 * Truncates toward zero: 2.7 gives 2 and -2.7 gives -2.
	 */
	private int integer() {
		return (int) num();
	}

	private boolean bool() {
		return ((Boolean) pop()).booleanValue();
	}

	private Proc proc() {
		return (Proc) pop();
	}

	/**
	 * A name gives its text, and any other value its String.valueOf, so the number 1 as a key
	 * becomes "1.0".
	 */
	private String key() {
		Object o = pop();
		return o instanceof Name ? ((Name) o).name : String.valueOf(o);
	}

	private void pushNum(double v) {
		push(Double.valueOf(v));
	}

	private void pushBool(boolean v) {
		push(Boolean.valueOf(v));
	}

	/**
	 * Finds the topmost mark, so nested marks close innermost first.
	 */
	private int markIndex() throws PDFException {
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i) == MARK) {
				return i;
			}
		}
		throw new PDFException("PostScript: no mark on the stack");
	}

	/**
	 * Operands are pushed left to right, so the last operand is popped first; that is why b is
	 * read before a throughout.
	 */
	@SuppressWarnings("unchecked")
	private void operator(String op) throws PDFException {
		double a;
		double b;
		Object o;
		switch (op) {
		// stack
		case "pop":
			pop();
			break;
		case "exch":
			o = pop();
			Object under = pop();
			push(o);
			push(under);
			break;
		case "dup":
			o = pop();
			push(o);
			push(o);
			break;
		case "copy": {
			int count = integer();
			// Duplicates the top count items: with 1 2 3 on the stack, "2 copy" leaves 1 2 3 2 3,
			// and 0 copies nothing.
			List<Object> top = new ArrayList<Object>(stack.subList(stack.size() - count, stack.size()));
			stack.addAll(top);
			break;
		}
		case "index": {
			int k = integer();
			// Counts down from the top, so "0 index" works like dup and "1 index" copies the item
			// under the top.
			push(stack.get(stack.size() - 1 - k));
			break;
		}
		case "roll": {
			int j = integer();
			int count = integer();
			if (count > 0) {
				// Rotates a view of the top count items, in place: a b c with "3 1 roll" becomes c
				// a b, and a negative j rotates the other way.
				List<Object> top = stack.subList(stack.size() - count, stack.size());
				java.util.Collections.rotate(top, j);
			}
			break;
		}
		case "clear":
			stack.clear();
			break;
		case "count":
			pushNum(stack.size());
			break;
		case "mark":
		case "[":
			push(MARK);
			break;
		case "cleartomark":
			// The mark itself is removed as well.
			stack.subList(markIndex(), stack.size()).clear();
			break;
		case "counttomark":
			// The mark itself is not counted.
			pushNum(stack.size() - markIndex() - 1);
			break;
		case "]": {
			int m = markIndex();
			// Arrays are Java lists: "[ 1 2 ]" gives a list holding 1.0 and 2.0, with the mark
			// removed.
			List<Object> array = new ArrayList<Object>(stack.subList(m + 1, stack.size()));
			stack.subList(m, stack.size()).clear();
			push(array);
			break;
		}
		// arithmetic
		case "add":
			b = num();
			pushNum(num() + b);
			break;
		case "sub":
			b = num();
			pushNum(num() - b);
			break;
		case "mul":
			b = num();
			pushNum(num() * b);
			break;
		case "div":
			b = num();
			if (b == 0) {
				throw new PDFException("PostScript: undefined result of div");
			}
			pushNum(num() / b);
			break;
		case "idiv":
			// Both operands are truncated to int first, and Java division truncates: 7.9 idiv 2
			// gives 3, and -7 idiv 2 gives -3.
			b = integer();
			if (b == 0) {
				throw new PDFException("PostScript: undefined result of idiv");
			}
			pushNum((int) (integer() / (int) b));
			break;
		case "mod":
			// Java's % keeps the sign of the dividend: -7 mod 3 gives -1.
			b = integer();
			if (b == 0) {
				throw new PDFException("PostScript: undefined result of mod");
			}
			pushNum(integer() % (int) b);
			break;
		case "neg":
			pushNum(-num());
			break;
		case "abs":
			pushNum(Math.abs(num()));
			break;
		case "sqrt":
			pushNum(Math.sqrt(num()));
			break;
		case "sin":
			// PostScript angles are in degrees.
			pushNum(Math.sin(Math.toRadians(num())));
			break;
		case "cos":
			pushNum(Math.cos(Math.toRadians(num())));
			break;
		case "atan":
			// Operands are numerator then denominator, and the result is folded into 0 to 360: "-1
			// 0 atan" gives -90 + 360 = 270.
			b = num();
			a = Math.toDegrees(Math.atan2(num(), b));
			pushNum(a < 0 ? a + 360 : a);
			break;
		case "exp":
			b = num();
			pushNum(Math.pow(num(), b));
			break;
		case "ln":
			pushNum(Math.log(num()));
			break;
		case "log":
			pushNum(Math.log10(num()));
			break;
		case "round":
			// Rounds halves upward: 2.5 gives 3, and -2.5 gives -2.
			pushNum(Math.floor(num() + 0.5));
			break;
		case "floor":
			pushNum(Math.floor(num()));
			break;
		case "ceiling":
			pushNum(Math.ceil(num()));
			break;
		case "truncate":
		case "cvi":
			// The long cast truncates toward zero (-3.7 gives -3), but the result is still pushed
			// as a Double.
			pushNum((long) num());
			break;
		case "cvr":
			// Numbers are already reals, so cvr only checks the operand is a number.
			pushNum(num());
			break;
		// relational and boolean
		case "true":
			pushBool(true);
			break;
		case "false":
			pushBool(false);
			break;
		case "eq":
		case "ne": {
			Object y = pop();
			Object x = pop();
			// Numbers compare through Double.equals, so 1 and 1.0 are equal; strings compare by
			// content, and names by their text whatever their literal flag.
			boolean eq = x == y || x != null && x.equals(y)
					|| x instanceof Name && y instanceof Name && ((Name) x).name.equals(((Name) y).name);
			// Equal to eq for "eq" and its opposite for "ne".
			pushBool(op.equals("eq") == eq);
			break;
		}
		case "gt":
			b = num();
			pushBool(num() > b);
			break;
		case "ge":
			b = num();
			pushBool(num() >= b);
			break;
		case "lt":
			b = num();
			pushBool(num() < b);
			break;
		case "le":
			b = num();
			pushBool(num() <= b);
			break;
		case "and":
		case "or": {
			o = pop();
			Object x = pop();
			// The top operand's type decides: booleans combine logically, and numbers bitwise as
			// ints, so 12 10 and gives 8 and 12 10 or gives 14.
			if (o instanceof Boolean) {
				boolean p = ((Boolean) x).booleanValue();
				boolean q = ((Boolean) o).booleanValue();
				pushBool(op.equals("and") ? p && q : p || q);
			} else {
				int p = (int) ((Double) x).doubleValue();
				int q = (int) ((Double) o).doubleValue();
				pushNum(op.equals("and") ? p & q : p | q);
			}
			break;
		}
		case "not":
			o = pop();
			if (o instanceof Boolean) {
				pushBool(!((Boolean) o).booleanValue());
			} else {
				// On a number, not is bitwise: 0 not gives -1.
				pushNum(~(int) ((Double) o).doubleValue());
			}
			break;
		// control
		case "exec":
			exec(pop());
			break;
		case "if": {
			// The procedure is above the boolean, so it is popped first.
			Proc p = proc();
			if (bool()) {
				run(p.body);
			}
			break;
		}
		case "ifelse": {
			// The else procedure is on top, so it is popped before the then procedure.
			Proc no = proc();
			Proc yes = proc();
			run(bool() ? yes.body : no.body);
			break;
		}
		case "repeat": {
			Proc p = proc();
			// A count of zero or less runs nothing. Catching ExitLoop here ends only this loop,
			// not any enclosing one.
			int times = integer();
			try {
				for (int i = 0; i < times; i++) {
					run(p.body);
				}
			} catch (ExitLoop e) {
				// leaves the loop
			}
			break;
		}
		case "for": {
			Proc p = proc();
			// Operands are start, step, limit, and the direction follows the step's sign: "1 2 6"
			// pushes 1, 3 and 5, and "5 -2 1" pushes 5, 3 and 1. With a step of 0 the body runs
			// once, when start is at or below the limit.
			double limit = num();
			double step = num();
			double start = num();
			try {
				for (double v = start; step >= 0 ? v <= limit : v >= limit; v += step) {
					pushNum(v);
					run(p.body);
					if (step == 0) {
						break;
					}
				}
			} catch (ExitLoop e) {
				// leaves the loop
			}
			break;
		}
		case "loop": {
			Proc p = proc();
			try {
				// Only exit, or an exception from the body, ends the loop.
				while (true) {
					run(p.body);
				}
			} catch (ExitLoop e) {
				// leaves the loop
			}
			break;
		}
		case "forall": {
			Proc p = proc();
			// Only arrays are accepted; a string or dictionary throws ClassCastException.
			List<Object> array = (List<Object>) pop();
			try {
				for (int i = 0; i < array.size(); i++) {
					push(array.get(i));
					run(p.body);
				}
			} catch (ExitLoop e) {
				// leaves the loop
			}
			break;
		}
		case "exit":
			throw new ExitLoop();
		// dictionaries and arrays
		case "def":
			// The value is popped before the key and stored in the topmost dictionary, the one
			// most recently begun.
			o = pop();
			dicts.get(dicts.size() - 1).put(key(), o);
			break;
		case "dict":
			// The capacity operand is discarded, since the HashMap grows as needed.
			pop();
			push(new HashMap<String, Object>());
			break;
		case "begin":
			dicts.add((Map<String, Object>) pop());
			break;
		case "end":
			// The base dictionary that execute added is never removed.
			if (dicts.size() <= 1) {
				throw new PDFException("PostScript: dictionary stack underflow");
			}
			dicts.remove(dicts.size() - 1);
			break;
		case "load": {
			// Pushes the value without running it, so a procedure comes out as a procedure.
			String k = key();
			for (int i = dicts.size() - 1; i >= 0; i--) {
				if (dicts.get(i).containsKey(k)) {
					push(dicts.get(i).get(k));
					return;
				}
			}
			throw new PDFException("PostScript: undefined " + k);
		}
		case "bind":
			// The procedure stays on the stack unchanged, and its names are still looked up when
			// it runs.
			break;
		case "array": {
			int size = integer();
			// The new elements are null until put sets them.
			List<Object> array = new ArrayList<Object>();
			for (int i = 0; i < size; i++) {
				array.add(null);
			}
			push(array);
			break;
		}
		case "length":
			o = pop();
			pushNum(o instanceof String ? ((String) o).length() : o instanceof Map ? ((Map<?, ?>) o).size() : ((List<?>) o).size());
			break;
		case "get": {
			Object k = pop();
			o = pop();
			if (o instanceof Map) {
				// A name key is looked up by its text.
				push(((Map<?, ?>) o).get(k instanceof Name ? ((Name) k).name : k));
			} else if (o instanceof String) {
				// A string element is its character code, so (AB) 1 get gives 66.
				pushNum(((String) o).charAt((int) ((Double) k).doubleValue()));
			} else {
				push(((List<?>) o).get((int) ((Double) k).doubleValue()));
			}
			break;
		}
		case "put": {
			Object v = pop();
			Object k = pop();
			o = pop();
			if (o instanceof Map) {
				((Map<String, Object>) o).put(k instanceof Name ? ((Name) k).name : String.valueOf(k), v);
			} else {
				((List<Object>) o).set((int) ((Double) k).doubleValue(), v);
			}
			break;
		}
		case "aload": {
			List<Object> array = (List<Object>) pop();
			// The elements are pushed, then the array itself: [1 2] aload leaves 1 2 and the
			// array.
			stack.addAll(array);
			push(array);
			break;
		}
		// graphics state
		case "gsave":
			saved.add(gs.copy());
			break;
		case "grestore":
			// grestore with nothing saved does nothing. The target keeps a clip of its own, so it
			// must be handed the restored state's clip.
			if (!saved.isEmpty()) {
				gs = saved.remove(saved.size() - 1);
				target.setClip(gs.clip);
			}
			break;
		case "setlinewidth":
			gs.lineWidth = (float) num();
			break;
		case "setlinecap":
			gs.cap = integer();
			break;
		case "setlinejoin":
			gs.join = integer();
			break;
		case "setmiterlimit":
			// Limits below 1 are raised to 1.
			gs.miterLimit = Math.max(1, (float) num());
			break;
		case "setdash": {
			// The offset is above the array, so it is popped first. An empty array means a solid
			// line (dash null).
			gs.dashPhase = (float) num();
			List<Object> array = (List<Object>) pop();
			gs.dash = null;
			if (!array.isEmpty()) {
				gs.dash = new float[array.size()];
				for (int i = 0; i < array.size(); i++) {
					gs.dash[i] = (float) ((Double) array.get(i)).doubleValue();
				}
			}
			break;
		}
		case "setgray":
			// One grey value fills all three channels: 0.5 setgray gives (0.5, 0.5, 0.5).
			gs.color = color(new double[] { num() }, 1);
			break;
		case "setrgbcolor": {
			double[] c = new double[3];
			// Filled from the end, since blue is popped first.
			for (int i = 2; i >= 0; i--) {
				c[i] = num();
			}
			gs.color = color(c, 3);
			break;
		}
		case "setcmykcolor": {
			// k is popped first, then each channel becomes (1 - c)(1 - k) after clamping: 0 1 0
			// 0.5 gives (0.5, 0, 0.5).
			double k = num();
			double[] c = new double[3];
			for (int i = 2; i >= 0; i--) {
				c[i] = (1 - Math.min(1, Math.max(0, num()))) * (1 - Math.min(1, Math.max(0, k)));
			}
			gs.color = color(c, 3);
			break;
		}
		// ty is popped first. AffineTransform.translate, scale and rotate concatenate, so they act
		// on later user coordinates as in PostScript.
		case "translate":
			b = num();
			gs.ctm.translate(num(), b);
			break;
		case "scale":
			b = num();
			gs.ctm.scale(num(), b);
			break;
		case "rotate":
			// A positive angle turns counter-clockwise in y-up space.
			gs.ctm.rotate(Math.toRadians(num()));
			break;
		case "concat": {
			// PostScript's [a b c d tx ty] has the same element order as AffineTransform's
			// double[] constructor (m00 m10 m01 m11 m02 m12).
			List<Object> m = (List<Object>) pop();
			double[] v = new double[6];
			for (int i = 0; i < 6; i++) {
				v[i] = ((Double) m.get(i)).doubleValue();
			}
			gs.ctm.concatenate(new AffineTransform(v));
			break;
		}
		// paths
		case "newpath":
			gs.path = new GeneralPath();
			gs.current = null;
			break;
		case "moveto":
		case "rmoveto":
		case "lineto":
		case "rlineto": {
			b = num();
			a = num();
			Point2D p = new Point2D.Double(a, b);
			// Relative operators add the operands to the current point in user space, so they need
			// a current point.
			if (op.startsWith("r")) {
				Point2D c = currentPoint();
				p.setLocation(c.getX() + a, c.getY() + b);
			}
			Point2D d = gs.ctm.transform(p, null);
			if (op.endsWith("moveto")) {
				gs.path.moveTo(d.getX(), d.getY());
			} else {
				// Called only for its check: lineto without a current point throws PDFException.
				currentPoint();
				gs.path.lineTo(d.getX(), d.getY());
			}
			// Stored untransformed, in user space.
			gs.current = p;
			break;
		}
		case "curveto":
		case "rcurveto": {
			double[] v = new double[6];
			// Filled from the end. A relative curve then adds the current point to all three
			// pairs.
			for (int i = 5; i >= 0; i--) {
				v[i] = num();
			}
			Point2D c = currentPoint();
			if (op.equals("rcurveto")) {
				for (int i = 0; i < 6; i += 2) {
					v[i] += c.getX();
					v[i + 1] += c.getY();
				}
			}
			// The end point is stored before the in-place transform, so it stays in user space.
			gs.current = new Point2D.Double(v[4], v[5]);
			gs.ctm.transform(v, 0, v, 0, 3);
			gs.path.curveTo(v[0], v[1], v[2], v[3], v[4], v[5]);
			break;
		}
		case "arc":
		case "arcn": {
			double end = num();
			double start = num();
			double r = num();
			double y = num();
			double x = num();
			// The extent is folded into [0, 360): arc from 0 to -90 sweeps 270, and arcn from 90
			// to 0 sweeps 90.
			double extent = op.equals("arc") ? end - start : start - end;
			while (extent < 0) {
				extent += 360;
			}
			// Arc2D angles run the other way (y down), so they are negated.
			Arc2D arc = new Arc2D.Double(x - r, y - r, 2 * r, 2 * r, -start, op.equals("arc") ? -extent : extent, Arc2D.OPEN);
			// With a current point, the arc is joined to it by a line, as PostScript draws it;
			// without one, the arc starts a new subpath.
			gs.path.append(gs.ctm.createTransformedShape(arc), gs.current != null);
			gs.current = arc.getEndPoint();
			break;
		}
		case "closepath":
			if (gs.current != null) {
				gs.path.closePath();
				// After closePath, the path's current point is the subpath start in device space,
				// which the inverse maps back to user space; a singular CTM throws PDFException.
				Point2D p = gs.path.getCurrentPoint();
				gs.current = inverse(p);
			}
			break;
		case "currentpoint": {
			Point2D p = currentPoint();
			pushNum(p.getX());
			pushNum(p.getY());
			break;
		}
		case "fill":
		case "eofill":
			// The winding rule is set on the path object itself, so the target receives it with
			// the shape.
			gs.path.setWindingRule(op.equals("fill") ? GeneralPath.WIND_NON_ZERO : GeneralPath.WIND_EVEN_ODD);
			target.fill(gs.path, gs.color);
			// Clears the path after painting unless the target tracks paths.
			endPath();
			break;
		case "stroke":
			target.stroke(gs.path, gs.color, stroke());
			endPath();
			break;
		case "rectfill":
		case "rectstroke":
		case "rectclip": {
			b = num();
			a = num();
			double y = num();
			double x = num();
			// Built in user space from x y width height and then transformed. rectfill and
			// rectstroke leave the current path untouched; rectclip clears it afterwards.
			java.awt.Shape rect = gs.ctm.createTransformedShape(new Rectangle2D.Double(x, y, a, b));
			if (op.equals("rectfill")) {
				target.fill(rect, gs.color);
			} else if (op.equals("rectstroke")) {
				target.stroke(rect, gs.color, stroke());
			} else {
				clip(rect);
				gs.path = new GeneralPath();
				gs.current = null;
			}
			break;
		}
		case "clip":
		case "eoclip":
			// The path is kept, as in PostScript; a later newpath or painting operator clears it.
			gs.path.setWindingRule(op.equals("clip") ? GeneralPath.WIND_NON_ZERO : GeneralPath.WIND_EVEN_ODD);
			clip(gs.path);
			break;
		case "showpage":
			// No-op: the program draws onto the one target, which is the page.
			break;
		// text
		case "findfont":
			push(new PSFont(key(), 1));
			break;
		case "scalefont": {
			double size = num();
			PSFont f = (PSFont) pop();
			push(new PSFont(f.name, f.size * size));
			break;
		}
		case "setfont":
			gs.font = (PSFont) pop();
			break;
		case "selectfont": {
			// The size is above the name, so it is popped first.
			double size = num();
			gs.font = new PSFont(key(), size);
			break;
		}
		case "show": {
			String text = (String) pop();
			if (gs.font == null) {
				throw new PDFException("PostScript: no current font");
			}
			// Text starts at the current point. The advance is measured at the font size in user
			// space, and the current point moves right by it: width 30 at (72, 700) gives (102,
			// 700). The moveTo lets a later lineto continue from the end of the text.
			Point2D p = currentPoint();
			Font f = awtFont(gs.font);
			AffineTransform t = new AffineTransform(gs.ctm);
			t.translate(p.getX(), p.getY());
			target.showText(text, f, t, gs.color);
			double width = f.getStringBounds(text, FRC).getWidth();
			gs.current = new Point2D.Double(p.getX() + width, p.getY());
			Point2D d = gs.ctm.transform(gs.current, null);
			gs.path.moveTo(d.getX(), d.getY());
			break;
		}
		case "stringwidth": {
			String text = (String) pop();
			if (gs.font == null) {
				throw new PDFException("PostScript: no current font");
			}
			pushNum(awtFont(gs.font).getStringBounds(text, FRC).getWidth());
			// Pushes the x advance, then 0 for y, since text runs horizontally only.
			pushNum(0);
			break;
		}
		default:
			throw new PDFException("PostScript: unknown operator " + op);
		}
	}

	private static Color color(double[] c, int n) {
		float[] v = new float[3];
		for (int i = 0; i < 3; i++) {
			// With n = 1, component 0 is used for all three channels; each channel is clamped to
			// 0..1.
			v[i] = (float) Math.min(1, Math.max(0, c[n == 1 ? 0 : i]));
		}
		return new Color(v[0], v[1], v[2]);
	}

	private Point2D currentPoint() throws PDFException {
		if (gs.current == null) {
			throw new PDFException("PostScript: no current point");
		}
		return gs.current;
	}

	private Point2D inverse(Point2D p) throws PDFException {
		try {
			return gs.ctm.inverseTransform(p, null);
		} catch (NoninvertibleTransformException e) {
			throw new PDFException("PostScript: the current matrix cannot be inverted");
		}
	}

	/**
	 * Without path tracking, painting ends the path.
	 */
	private void endPath() {
		// With trackPaths at 1, the path and point survive, so a later stroke can reuse a filled
		// path.
		if (target.trackPaths == 0) {
			gs.path = new GeneralPath();
			gs.current = null;
		}
	}

	private void clip(java.awt.Shape shape) {
		// Each clip intersects the one in force, so clips only shrink until grestore brings back a
		// saved one; the Area uses the shape's winding rule.
		Area a = new Area(shape);
		if (gs.clip != null) {
			a.intersect(gs.clip);
		}
		gs.clip = a;
		target.setClip(a);
	}

	/**
	 * The line attributes in default space; the width is scaled by the CTM's mean scale.
	 */
	private BasicStroke stroke() {
		// sqrt(|det|) is the mean scale: a CTM scaling by 2 and 3 gives sqrt(6), about 2.449, so a
		// width of 1 becomes 2.449; a uniform scale of 2 gives exactly 2. Dashes and phase are
		// scaled the same way.
		float scale = (float) Math.sqrt(Math.abs(gs.ctm.getDeterminant()));
		float[] dash = null;
		if (gs.dash != null) {
			dash = new float[gs.dash.length];
			for (int i = 0; i < dash.length; i++) {
				dash[i] = gs.dash[i] * scale;
			}
		}
		return new BasicStroke(gs.lineWidth * scale, gs.cap, gs.join, gs.miterLimit, dash, gs.dashPhase * scale);
	}

	/**
	 * A Java font for a standard PostScript font name: Times, Courier or Helvetica (the default),
	 * bold and italic from the name.
	 */
	private static Font awtFont(PSFont f) {
		// "Times-BoldItalic" gives bold italic Serif, and an unknown name such as "Symbol" gives
		// plain SansSerif. deriveFont(float) keeps fractional sizes, which the int constructor
		// cannot.
		String n = f.name.toLowerCase();
		String family = n.startsWith("times") ? "Serif" : n.startsWith("courier") ? "Monospaced" : "SansSerif";
		int style = (n.contains("bold") ? Font.BOLD : 0) | (n.contains("italic") || n.contains("oblique") ? Font.ITALIC : 0);
		return new Font(family, style, 1).deriveFont((float) f.size);
	}
}
