/*
 * Tokenises a content stream, collects operands on a stack until an operator keyword arrives, and
 * passes that operator to a protected on... hook. Resource names are resolved before the hook is
 * called. Path segments build up in one GeneralPath that is handed over at the painting operator,
 * and a pending W or W* clip is reported after it. The parser keeps its own leading and
 * pattern-space flags and saves them on q and restores them on Q. Operators that are unknown,
 * unloadable or failing are written back with their operands and reported raw.
 */
package com.solvalio.pdf.content;

import com.solvalio.core.form.CatalogForm;
import com.solvalio.font.PDFFont;
import com.solvalio.graphics.colorspace.DeviceCmykColorSpace;
import com.solvalio.graphics.colorspace.DeviceGrayColorSpace;
import com.solvalio.graphics.colorspace.DeviceRgbColorSpace;
import com.solvalio.graphics.colorspace.PatternColorSpace;
import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.pattern.Shading;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.operators.*;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.image.RasterImage;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfEndToken;
import com.solvalio.pdf.objects.PdfKeyword;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.PdfObjectParser;
import com.solvalio.pdf.parser.TokenTypes;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.PeekableInputStream;
import com.solvalio.pdf.transparency.SoftMask;
import com.solvalio.util.Diagnostics;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

/**
 * Reads a content stream and reports each operator, with fonts, images, forms, colour spaces,
 * patterns and shadings looked up in the resources, to an on... method. By default these build
 * the operators, so getElements() paints the content; subclasses collect or count instead.
 * Path construction is gathered into one path that the painting operator reports (a clip after
 * it). Operators the parser does not draw are reported raw (onRawStream) so they are written back
 * unchanged. Damaged syntax ends the parse: what came before stays, the rest is kept raw.
 */
public class ContentParser {
	/**
	 * The constructor may replace this with the owner's Resources when none are passed.
	 */
	protected PdfResources resources;
	protected FontLoader fontLoader;
	/**
	 * The dictionary that owns the content (form, pattern or Type 3 font), or null.
	 */
	protected PdfDictionary owner;
	/**
	 * The operands of the operator being reported.
	 */
	protected Stack<PdfObject> operands = new Stack<PdfObject>();
	/**
	 * False to skip loading fonts, XObjects, colour spaces, patterns, shadings and graphics state
	 * dictionaries; their operators are then reported raw.
	 */
	protected boolean loadResources = true;
	/**
	 * The operators the default on... methods build.
	 */
	protected OperatorList<ContentOperator> content = new OperatorList<ContentOperator>();

	/**
	 * Set by parse and read by the helpers that go on past the operator, such as inline image and
	 * damage handling.
	 */
	private PeekableInputStream in;
	/**
	 * Stays null between painting operators. hasSegment tells whether anything beyond a moveTo was
	 * added since the path was created.
	 */
	private GeneralPath path;
	private boolean hasSegment;
	/**
	 * startX/startY is the start of the current subpath, used by h. lastX/lastY is the current
	 * point, used when a segment comes with no current point in the new path.
	 */
	private double startX, startY, lastX, lastY;
	/**
	 * -1 means no clip is pending; otherwise it holds the winding rule for the clip applied after
	 * the next painting operator.
	 */
	private int clipRule = -1;
	/**
	 * Nesting depth of BX/EX; unknown operators are only warned about outside such a section.
	 */
	private int compatibility;
	// parser state saved by q: leading, fill space is a pattern space, stroke space is
	private double leading;
	/**
	 * Decide whether sc/scn or SC/SCN with a trailing name look up a pattern resource.
	 */
	private boolean fillPattern, strokePattern;
	/**
	 * Each entry is {leading, fillPattern, strokePattern} pushed by q.
	 */
	private Stack<Object[]> saved = new Stack<Object[]>();
	// how far the last inline image was read: 0 dictionary, 1 data, 2 all; and its entries read
	private int inlineRead;
	/**
	 * Kept so that a failed inline image can be written back as far as it was read.
	 */
	private List<PdfObject> inlineEntries = new Vector<PdfObject>();

	public ContentParser(PdfResources resources, FontLoader fontLoader) {
		this(resources, fontLoader, null);
	}

	/**
	 * @param owner
	 *            the dictionary owning the content; its Resources are used when resources is null
	 */
	public ContentParser(PdfResources resources, FontLoader fontLoader, PdfDictionary owner) {
		this.resources = resources;
		this.fontLoader = fontLoader;
		this.owner = owner;
		// Resources come from the owner only when none were passed and the owner's Resources
		// resolves to a dictionary; a failure is logged and leaves resources null.
		try {
			if (resources == null && owner != null && owner.getResolved("Resources") instanceof PdfDictionary)
				this.resources = new PdfResources(owner);
		} catch (PDFException e) {
			Diagnostics.log(e);
		}
	}

	/**
	 * The content as painting elements: the operators built, drawn as one list.
	 */
	public List<ContentElement> getElements() {
		// content is itself the single element, so subclasses that do not add to it return a list
		// holding an empty operator list.
		return Collections.<ContentElement> singletonList(content);
	}

	public void parse(PeekableInputStream input) throws PDFException {
		this.in = input;
		while (true) {
			PdfObject token;
			try {
				// Any PDFException from here on, from tokenising or from a hook, ends the loop
				// through damaged.
				token = PdfObjectParser.readToken(in);
				if (token instanceof PdfEndToken)
					break;
				// "[" and "<<" are keywords that open operands; every other keyword is an
				// operator. Operands are cleared after each operator, so surplus operands never
				// carry over to the next one.
				if (token instanceof PdfKeyword && !isOperand((PdfKeyword) token)) {
					handle(((PdfKeyword) token).getValue());
					operands.clear();
				} else {
					operands.push(readValue(token, 0));
				}
			} catch (PDFException e) {
				damaged(e);
				break;
			}
		}
	}

	private static boolean isOperand(PdfKeyword k) {
		return k.isKeyword("[") || k.isKeyword("<<");
	}

	/**
	 * An operand; arrays and dictionaries nested deeper than 500 count as damage.
	 */
	private PdfObject readValue(PdfObject token, int depth) throws PDFException {
		// The limit is only checked when a token is a keyword, so e.g. a "[" met at depth 501
		// throws and the rest of the stream is kept raw.
		if (depth > 500 && token instanceof PdfKeyword)
			throw new PDFException("Operands nested too deeply in content");
		if (token.isKeyword("[")) {
			PdfArray a = new PdfArray();
			// An operator keyword or the end of the stream inside an array, as in "[1 2 Tj",
			// throws through checkValue.
			for (PdfObject t = PdfObjectParser.readToken(in); !t.isKeyword("]"); t = PdfObjectParser.readToken(in)) {
				checkValue(t);
				a.add(readValue(t, depth + 1));
			}
			return a;
		}
		if (token.isKeyword("<<")) {
			PdfDictionary d = new PdfDictionary();
			for (PdfObject t = PdfObjectParser.readToken(in); !t.isKeyword(">>"); t = PdfObjectParser.readToken(in)) {
				// Dictionary keys must be names. The value is read next and may itself be an array
				// or dictionary.
				if (!(t instanceof PdfName))
					throw new PDFException("Invalid dictionary key in content: " + t);
				PdfObject v = PdfObjectParser.readToken(in);
				checkValue(v);
				d.put(((PdfName) t).getValue(), readValue(v, depth + 1));
			}
			return d;
		}
		return token;
	}

	private static void checkValue(PdfObject t) throws PDFException {
		if (t instanceof PdfEndToken || t instanceof PdfKeyword && !isOperand((PdfKeyword) t))
			throw new PDFException("Unexpected " + t + " in content");
	}

	/**
	 * Keeps the rest of the stream (with the pending operands) raw after damage.
	 */
	private void damaged(PDFException e) {
		Diagnostics.warn("Damaged content stream, the rest is not drawn: " + e.getMessage());
		ContentWriter w = new ContentWriter();
		try {
			// Pending operands are written first, then every remaining byte of the stream, so the
			// raw stream reproduces the unread tail.
			for (int i = 0; i < operands.size(); i++)
				w.writeObject(operands.get(i));
			operands.clear();
			for (int b = in.read(); b != -1; b = in.read())
				w.writeByte(b);
		} catch (Exception ex) {
			Diagnostics.log(ex);
		}
		// When nothing was pending and the stream was already at its end, no raw stream is
		// reported.
		if (w.toBytes().length > 0)
			reportRaw(w.toBytes());
	}

	private void handle(String op) throws PDFException {
		// A hook failure or a RuntimeException, such as a ClassCastException from an operand of
		// the wrong type or the missing-operands error from operand, does not stop the parse. The
		// operator is written back raw instead.
		try {
			if (!dispatch(op))
				raw(op);
		} catch (PDFException e) {
			Diagnostics.warn("Content operator " + op + " skipped: " + e.getMessage());
			raw(op);
		} catch (RuntimeException e) {
			Diagnostics.warn("Content operator " + op + " skipped: " + e);
			raw(op);
		}
	}

	/**
	 * Reports one operator; false for those kept raw.
	 */
	private boolean dispatch(String op) throws PDFException {
		switch (op) {
		case "q":
			// The state is pushed before the hook, so a subclass hook that throws still leaves q
			// and Q paired in this parser.
			saved.push(new Object[] { Double.valueOf(leading), Boolean.valueOf(fillPattern), Boolean.valueOf(strokePattern) });
			onSaveState();
			return true;
		case "Q":
			// A Q without a matching q keeps the current parser state but is still reported.
			if (!saved.isEmpty()) {
				Object[] s = saved.pop();
				leading = (Double) s[0];
				fillPattern = (Boolean) s[1];
				strokePattern = (Boolean) s[2];
			}
			onRestoreState();
			return true;
		case "cm":
			// The six operands a b c d e f map in order onto AffineTransform's m00 m10 m01 m11 m02
			// m12.
			onTransform(new AffineTransform(numbers(6)));
			return true;
		case "w":
			onLineWidth((float) number());
			return true;
		case "J":
			onLineCap((int) number());
			return true;
		case "j":
			onLineJoin((int) number());
			return true;
		case "M":
			onMiterLimit((float) number());
			return true;
		case "d": {
			// For "[3 2] 0 d" the array is the second operand from the end and the phase is the
			// last; an empty array is passed as null, meaning a solid line.
			PdfArray a = (PdfArray) operand(2);
			onDash((float) number(), a, a.size() == 0);
			return true;
		}
		case "ri":
			onRenderingIntent((PdfName) operand(1));
			return true;
		case "i":
			onFlatness(number());
			return true;
		case "gs":
			// Without resource loading, or with a non-name operand, gs is kept raw.
			if (!loadResources || !(operand(1) instanceof PdfName))
				return false;
			onExtGState(operands);
			return true;
		case "h":
			// An h with no path pending is reported by itself; inside a path it closes the
			// subpath.
			if (path == null) {
				onClosePath();
				return true;
			}
			buildPath(op);
			return true;
		case "m":
		case "l":
		case "c":
		case "v":
		case "y":
		case "re":
			buildPath(op);
			return true;
		case "W":
			// W and W* only record the rule; the clip is reported after the next painting
			// operator.
			clipRule = Path2D.WIND_NON_ZERO;
			return true;
		case "W*":
			clipRule = Path2D.WIND_EVEN_ODD;
			return true;
		case "S":
		case "s":
		case "f":
		case "F":
		case "f*":
		case "B":
		case "B*":
		case "b":
		case "b*":
		case "n":
			paintPath(op);
			return true;
		case "BT":
			onBeginText();
			return true;
		case "ET":
			onEndText();
			return true;
		case "Tc":
			onCharacterSpacing(number());
			return true;
		case "Tw":
			onWordSpacing(number());
			return true;
		case "Tz":
			onHorizontalScale(number());
			return true;
		case "TL":
			// Kept so that T* and Q can use it.
			leading = number();
			onTextLeading(leading);
			return true;
		case "Ts":
			onTextRise(number());
			return true;
		case "Tr":
			onTextRenderMode((int) number());
			return true;
		case "Tf":
			return setFont();
		case "Td": {
			double[] d = numbers(2);
			onMoveTextPosition(d[0], d[1]);
			return true;
		}
		case "TD": {
			double[] d = numbers(2);
			// TD also sets the leading to -ty: "0 -14 TD" gives leading 14, so a later T* moves by
			// (0,-14).
			leading = -d[1];
			onTextLeading(leading);
			onMoveTextPosition(d[0], d[1]);
			return true;
		}
		case "T*":
			onMoveTextPosition(0, -leading);
			return true;
		case "Tm":
			onTextMatrix(new AffineTransform(numbers(6)));
			return true;
		case "Tj":
			onShowText(chars(operand(1)));
			return true;
		case "TJ":
			onShowTextArray((PdfArray) operand(1));
			return true;
		case "'":
			onShowTextNextLine(chars(operand(1)));
			return true;
		case "\"":
			// The operands are aw ac string: the third from the end is word spacing and the second
			// is character spacing.
			onShowTextWithSpacing(operand(3).doubleValue(), operand(2).doubleValue(), chars(operand(1)));
			return true;
		case "d0":
			onCharWidth(numbers(2)[0]);
			return true;
		case "d1": {
			double[] d = numbers(6);
			// d1 gives wx wy llx lly urx ury; the box runs from (llx,lly) with width urx-llx and
			// height ury-lly.
			onCharWidthBox(d[0], new Rectangle2D.Double(d[2], d[3], d[4] - d[2], d[5] - d[3]));
			return true;
		}
		case "CS":
		case "cs":
			return setColorSpace(op.equals("cs"));
		case "SC":
		case "SCN":
		case "sc":
		case "scn":
			// Lower case sets the fill colour; the n forms set named to true.
			return setColor(Character.isLowerCase(op.charAt(0)), op.endsWith("n") || op.endsWith("N"));
		case "G":
		case "g":
		case "RG":
		case "rg":
		case "K":
		case "k": {
			boolean fill = Character.isLowerCase(op.charAt(0));
			// g/G take one gray component, k/K four CMYK and rg/RG three RGB components.
			int n = op.equalsIgnoreCase("g") ? 1 : op.equalsIgnoreCase("k") ? 4 : 3;
			float[] comps = floats(numbers(n));
			DeviceColorSpace cs = n == 1 ? DeviceGrayColorSpace.getInstance() : n == 3 ? DeviceRgbColorSpace.getInstance()
					: DeviceCmykColorSpace.getInstance();
			// A device colour takes that side out of a pattern space, so a later scn is not read
			// as a pattern name.
			if (fill)
				fillPattern = false;
			else
				strokePattern = false;
			onSetColorSpaceColor(comps, cs, fill, null);
			return true;
		}
		case "sh":
			return shading();
		case "Do":
			return xobject();
		case "BI":
			try {
				inlineImage();
			} catch (PDFException e) {
				// When everything was read, the error came from the hook, so it is rethrown and
				// handle writes BI raw. Otherwise the entries read so far are written back after a
				// raw BI, with ID when the data had begun, and damaged keeps the rest raw.
				if (inlineRead == 2)
					throw e;
				raw("BI");
				operands.clear();
				operands.addAll(inlineEntries);
				if (inlineRead == 1) {
					raw("ID");
					operands.clear();
				}
				damaged(e);
			}
			return true;
		case "BMC":
			onMarkedContent(((PdfName) operand(1)).getValue());
			return true;
		case "BDC":
			onMarkedContentProperties(((PdfName) operand(2)).getValue(), operand(1));
			return true;
		case "EMC":
			onEndMarkedContent();
			return true;
		case "BX":
			// BX and EX are still written back raw; only the nesting depth changes.
			compatibility++;
			return false;
		case "EX":
			compatibility = Math.max(0, compatibility - 1);
			return false;
		case "MP":
		case "DP":
			return false;
		default:
			if (compatibility == 0)
				Diagnostics.warn("Unknown content operator: " + op);
			return false;
		}
	}

	/**
	 * The operand at position i from the end (1 = last).
	 */
	private PdfObject operand(int i) {
		// operand(1) is the last operand pushed; a shortfall throws an unchecked exception, which
		// handle turns into a raw operator.
		if (operands.size() < i)
			throw new IllegalArgumentException("missing operands");
		return operands.get(operands.size() - i);
	}

	private double number() {
		return operand(1).doubleValue();
	}

	/**
	 * The last n operands as numbers.
	 */
	private double[] numbers(int n) {
		double[] d = new double[n];
		// d[0] is the deepest of the n operands: for a stack ending in 10 20 30, numbers(2) is
		// {20, 30}.
		for (int i = 0; i < n; i++)
			d[i] = operand(n - i).doubleValue();
		return d;
	}

	private static float[] floats(double[] d) {
		float[] f = new float[d.length];
		for (int i = 0; i < d.length; i++)
			f[i] = (float) d[i];
		return f;
	}

	private static char[] chars(PdfObject string) {
		return PdfByteString.toChars(((PdfByteString) string).getBytes());
	}

	private void raw(String op) {
		// Every pending operand is written, then the operator, giving the same content syntax
		// back.
		ContentWriter w = new ContentWriter();
		try {
			for (int i = 0; i < operands.size(); i++)
				w.writeObject(operands.get(i));
		} catch (PDFException e) {
			Diagnostics.log(e);
		}
		w.writeOperator(op);
		reportRaw(w.toBytes());
	}

	private void reportRaw(byte[] bytes) {
		PdfStream s = new PdfStream();
		s.setRawData(bytes);
		onRawStream(s);
	}

	private void buildPath(String op) {
		// The first segment operator after a painting operator starts a new path.
		if (path == null) {
			path = new GeneralPath();
			hasSegment = false;
		}
		if (op.equals("m")) {
			double[] d = numbers(2);
			path.moveTo(d[0], d[1]);
			// m sets both the subpath start and the current point.
			startX = lastX = d[0];
			startY = lastY = d[1];
			return;
		}
		if (op.equals("h")) {
			// h resets the current point to the subpath start even when there was nothing to
			// close.
			if (path.getCurrentPoint() != null)
				path.closePath();
			lastX = startX;
			lastY = startY;
			return;
		}
		if (op.equals("re")) {
			double[] d = numbers(4);
			// "10 20 30 40 re" adds the closed subpath (10,20), (40,20), (40,60), (10,60), and
			// both the start and current points become (10,20).
			path.moveTo(d[0], d[1]);
			path.lineTo(d[0] + d[2], d[1]);
			path.lineTo(d[0] + d[2], d[1] + d[3]);
			path.lineTo(d[0], d[1] + d[3]);
			path.closePath();
			startX = lastX = d[0];
			startY = lastY = d[1];
			hasSegment = true;
			return;
		}
		// l takes 2 numbers, c takes 6, and v and y take 4.
		double[] d = numbers(op.equals("l") ? 2 : op.equals("c") ? 6 : 4);
		// A fresh path with a line or curve but no m continues from the last point of the previous
		// path.
		if (path.getCurrentPoint() == null)
			path.moveTo(lastX, lastY);
		if (op.equals("l"))
			path.lineTo(d[0], d[1]);
		else if (op.equals("c"))
			path.curveTo(d[0], d[1], d[2], d[3], d[4], d[5]);
		else if (op.equals("v"))
			path.curveTo(lastX, lastY, d[0], d[1], d[2], d[3]);
		else
			path.curveTo(d[0], d[1], d[2], d[3], d[2], d[3]);
		// The end point is always the last two numbers.
		lastX = d[d.length - 2];
		lastY = d[d.length - 1];
		hasSegment = true;
	}

	private void paintPath(String op) throws PDFException {
		GeneralPath p = path;
		int rule = clipRule;
		// Path and clip are cleared before any hook runs, so a failing hook leaves no stale path
		// for the next operators.
		path = null;
		clipRule = -1;
		// A path with no segments, such as a lone m, reports the moveTo alone. S then reports a
		// bare stroke, and the other operators paint an empty path.
		if (p == null || !hasSegment) {
			if (p != null && p.getCurrentPoint() != null)
				onMoveTo(startX, startY);
			if (op.equals("S")) {
				onStrokePath();
				return;
			}
			p = new GeneralPath();
		}
		// n paints nothing but still applies a pending clip.
		if (!op.equals("n"))
			onPaintPath(p, op);
		if (rule >= 0) {
			// The clip is a clone, so setting its winding rule does not alter the path already
			// passed to onPaintPath.
			GeneralPath clip = (GeneralPath) p.clone();
			clip.setWindingRule(rule);
			onPath(clip);
		}
	}

	private boolean setFont() throws PDFException {
		// The name and size are read before the loading checks, so operands of the wrong type go
		// raw through handle.
		String name = ((PdfName) operand(2)).getValue();
		float size = (float) number();
		if (!loadResources || resources == null || fontLoader == null)
			return false;
		PdfDictionary dict = resources.findFont(name);
		if (dict == null) {
			Diagnostics.warn("Missing font resource: " + name);
			return false;
		}
		PDFFont font = fontLoader.loadFont(dict, size, resources);
		if (font == null)
			return false;
		onSetFont(font, name);
		return true;
	}

	private boolean setColorSpace(boolean fill) throws PDFException {
		PdfObject cso = operand(1);
		DeviceColorSpace cs = null;
		if (loadResources && fontLoader != null)
			cs = fontLoader.loadColorSpace(cso, resources);
		// The side counts as a pattern space when the loaded space is a pattern space, or when the
		// operand is the name Pattern even with nothing loaded.
		boolean pattern = cs instanceof PatternColorSpace || cso.isName("Pattern");
		if (fill)
			fillPattern = pattern;
		else
			strokePattern = pattern;
		// The hook is called even when cs is null because loading is off.
		onSetColorSpace(cs, cso, fill);
		return true;
	}

	private boolean setColor(boolean fill, boolean named) throws PDFException {
		int n = operands.size();
		// A trailing name is not a component: "0.2 0.4 /P1 scn" gives count 2 and name P1.
		int count = n > 0 && operand(1) instanceof PdfName ? n - 1 : n;
		float[] comps = new float[count];
		for (int i = 0; i < count; i++)
			comps[i] = operands.get(i).floatValue();
		// A pattern is looked up only when that side is in a pattern space and a name is present.
		if ((fill ? fillPattern : strokePattern) && count < n) {
			String name = ((PdfName) operand(1)).getValue();
			PaintSource pattern = null;
			if (!loadResources || resources == null || fontLoader == null)
				return false;
			PdfDictionary dict = resources.findPattern(name);
			if (dict != null)
				pattern = fontLoader.getPattern(dict);
			if (pattern == null)
				Diagnostics.warn("Missing pattern resource: " + name);
			// With no components (a coloured pattern) the components are passed as null; a missing
			// pattern is still reported, as null.
			onSetPatternColor(pattern, count == 0 ? null : comps, fill, name);
			return true;
		}
		// Outside a pattern space, a trailing name is passed on and the components go unchanged.
		onSetColor(comps, fill, named, count < n ? ((PdfName) operand(1)).getValue() : null);
		return true;
	}

	private boolean shading() throws PDFException {
		String name = ((PdfName) operand(1)).getValue();
		if (!loadResources || resources == null || fontLoader == null)
			return false;
		PdfDictionary dict = resources.findShading(name);
		if (dict == null) {
			Diagnostics.warn("Missing shading resource: " + name);
			return false;
		}
		onShading(fontLoader.loadShading(dict, resources), name);
		return true;
	}

	private boolean xobject() throws PDFException {
		String name = ((PdfName) operand(1)).getValue();
		if (!loadResources || resources == null || fontLoader == null)
			return false;
		PdfDictionary x = resources.findXObject(name);
		// The resource must be a stream to be drawn; anything else is kept raw.
		if (!(x instanceof PdfStream)) {
			Diagnostics.warn("Missing XObject resource: " + name);
			return false;
		}
		PdfObject subtype = x.getResolved("Subtype");
		if (subtype != null && subtype.isName("Image")) {
			RasterImage image = fontLoader.getImage((PdfStream) x, resources);
			if (image == null)
				return false;
			onImage(image, filterName(x.getResolved("Filter")), name);
			return true;
		}
		// Form XObjects get their own CatalogForm sharing these resources. Subtypes other than
		// Image and Form are kept raw.
		if (subtype != null && subtype.isName("Form")) {
			onForm(new CatalogForm((PdfStream) x, resources, fontLoader), name);
			return true;
		}
		return false;
	}

	/**
	 * The last filter of a Filter entry, or null.
	 */
	private static String filterName(PdfObject filter) throws PDFException {
		// For [/A /B], B is taken; an empty array or a non-name gives null.
		if (filter instanceof PdfArray && ((PdfArray) filter).size() > 0)
			filter = ((PdfArray) filter).getResolved(((PdfArray) filter).size() - 1);
		return filter instanceof PdfName ? ((PdfName) filter).getValue() : null;
	}

	private void inlineImage() throws PDFException {
		PdfDictionary dict = new PdfDictionary();
		inlineRead = 0;
		inlineEntries.clear();
		for (PdfObject t = PdfObjectParser.readToken(in); !t.isKeyword("ID"); t = PdfObjectParser.readToken(in)) {
			// Each key and value is recorded before it is checked, so a bad entry is still written
			// back on failure.
			inlineEntries.add(t);
			if (!(t instanceof PdfName))
				throw new PDFException("Invalid inline image dictionary");
			PdfObject v = PdfObjectParser.readToken(in);
			checkValue(v);
			PdfObject value = readValue(v, 1);
			inlineEntries.add(value);
			dict.put(((PdfName) t).getValue(), value);
		}
		inlineRead = 1;
		byte[] data;
		try {
			// The single white space after ID separates it from the data and is skipped.
			int ws = in.peek();
			if (ws != -1 && TokenTypes.isWhitespace(ws))
				in.read();
			data = readImageData(dict);
		} catch (IOException e) {
			throw new PDFException("Error reading inline image", e);
		}
		inlineRead = 2;
		// The abbreviated key wins when both forms are present.
		PdfObject im = dict.getResolved(dict.getRaw("IM") != null ? "IM" : "ImageMask");
		PdfObject f = dict.getResolved(dict.getRaw("F") != null ? "F" : "Filter");
		String filter = filterName(f);
		onInlineImage(new InlineImageData(dict, data, resources, fontLoader), CharUtils.toBoolean(im, false),
				filter == null ? null : InlineImageData.expandFilter(filter), null);
	}

	/**
	 * Reads the data up to EI: by its size when it is unfiltered and the size follows from the
	 * dictionary, otherwise up to white space, EI and white space (or the end).
	 */
	private byte[] readImageData(PdfDictionary dict) throws IOException, PDFException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// When the size is known, exactly that many bytes are read and scanning starts in state 1,
		// expecting white space and then EI.
		int size = unfilteredSize(dict);
		for (int i = 0; i < size; i++) {
			int b = in.read();
			if (b == -1)
				break;
			data.write(b);
		}
		// find white space, E, I, then white space or the end
		int state = size >= 0 ? 1 : 0;
		ByteArrayOutputStream pending = new ByteArrayOutputStream();
		while (true) {
			int b = in.read();
			if (b == -1)
				break;
			if (state == 0) {
				data.write(b);
				if (TokenTypes.isWhitespace(b))
					state = 1;
				continue;
			}
			if (state == 1 && TokenTypes.isWhitespace(b)) {
				pending.write(b);
				continue;
			}
			if (state == 1 && b == 'E') {
				pending.write(b);
				state = 2;
				continue;
			}
			if (state == 2 && b == 'I' && (in.peek() == -1 || TokenTypes.isTokenBoundary(in.peek()))) {
				byte[] d = data.toByteArray();
				// the white space before EI is not data
				return size < 0 && d.length > 0 ? java.util.Arrays.copyOf(d, d.length - 1) : d;
			}
			// The held-back bytes were data after all and are written back in order; the new state
			// follows the current byte.
			data.write(pending.toByteArray());
			pending.reset();
			data.write(b);
			state = TokenTypes.isWhitespace(b) ? 1 : 0;
		}
		// A stream ending without EI returns everything read as data.
		return data.toByteArray();
	}

	/**
	 * The data size of an unfiltered inline image in a device space or as a mask, else -1.
	 */
	private static int unfilteredSize(PdfDictionary d) throws PDFException {
		if (get(d, "F", "Filter") != null)
			return -1;
		PdfObject w = get(d, "W", "Width"), h = get(d, "H", "Height"), bpc = get(d, "BPC", "BitsPerComponent");
		PdfObject cs = get(d, "CS", "ColorSpace");
		int comps;
		// An image mask is one component of one bit, whatever BitsPerComponent says.
		if (CharUtils.toBoolean(get(d, "IM", "ImageMask"), false)) {
			comps = 1;
			bpc = null;
		} else if (cs == null || w == null || h == null || bpc == null) {
			return -1;
		} else if (cs instanceof PdfArray && ((PdfArray) cs).size() > 0
				&& (((PdfArray) cs).get(0).isName("I") || ((PdfArray) cs).get(0).isName("Indexed"))) {
			comps = 1;
		} else {
			String n = cs instanceof PdfName ? ((PdfName) cs).getValue() : "";
			comps = n.equals("G") || n.equals("DeviceGray") ? 1 : n.equals("RGB") || n.equals("DeviceRGB") ? 3
					: n.equals("CMYK") || n.equals("DeviceCMYK") ? 4 : -1;
			if (comps < 0)
				return -1;
		}
		if (w == null || h == null)
			return -1;
		int bits = bpc == null ? 1 : bpc.intValue();
		// Rows are padded to whole bytes. An RGB image 10 wide at 8 bits gives (10*3*8+7)/8 = 30
		// bytes per row, and a mask 5 wide gives (5+7)/8 = 1.
		return (w.intValue() * comps * bits + 7) / 8 * h.intValue();
	}

	private static PdfObject get(PdfDictionary d, String abbreviation, String key) throws PDFException {
		// The abbreviation used in inline images is tried before the full key.
		PdfObject o = d.getResolved(abbreviation);
		return o != null ? o : d.getResolved(key);
	}

	// ------------------------------------------------------------------------------------------
	// Reports. By default each builds its operator into content.

	protected void onSaveState() {
		content.add(new SaveState());
	}

	protected void onRestoreState() {
		content.add(new RestoreState());
	}

	protected void onTransform(AffineTransform at) {
		content.add(new ConcatMatrix(at));
	}

	protected void onLineWidth(float width) {
		content.add(new LineWidth(width));
	}

	protected void onLineCap(int style) {
		content.add(new LineCap(style));
	}

	protected void onLineJoin(int join) {
		content.add(new LineJoin(join));
	}

	protected void onMiterLimit(float miter) {
		content.add(new MiterLimit(miter));
	}

	protected void onDash(float phase, PdfArray dashArray, boolean empty) throws PDFException {
		content.add(new SetDash(empty ? null : CharUtils.toFloatArray(dashArray), phase));
	}

	protected void onRenderingIntent(PdfName intent) {
		content.add(new SetRenderingIntent(intent));
	}

	protected void onFlatness(double flatness) {
		content.add(new SetFlatness(flatness));
	}

	/**
	 * gs: the resource name is on top of the stack.
	 */
	protected void onExtGState(Stack<PdfObject> workingStack) throws PDFException {
		// The stack passed in is the operand stack itself, so this pop removes the name from it.
		String name = ((PdfName) workingStack.pop()).getValue();
		PdfDictionary gs = resources == null ? null : resources.findExtGState(name);
		if (gs == null) {
			Diagnostics.warn("Missing Extended Graphic State Dictionary: " + name);
			return;
		}
		Vector<ContentOperator> ops = new Vector<ContentOperator>();
		// Only line width, cap, join, miter limit, dash, alphas, blend mode and soft mask become
		// operators; other keys appear only through the name kept in SetExtGState.
		for (Enumeration<String> e = gs.keys(); e.hasMoreElements();) {
			String key = e.nextElement();
			PdfObject v = gs.getResolved(key);
			if (key.equals("LW"))
				ops.add(new LineWidth(v.floatValue()));
			else if (key.equals("LC"))
				ops.add(new LineCap(v.intValue()));
			else if (key.equals("LJ"))
				ops.add(new LineJoin(v.intValue()));
			else if (key.equals("ML"))
				ops.add(new MiterLimit(v.floatValue()));
			else if (key.equals("D") && v instanceof PdfArray && ((PdfArray) v).size() == 2)
				ops.add(new SetDash(CharUtils.toFloatArray((PdfArray) ((PdfArray) v).getResolved(0)), ((PdfArray) v).getResolved(1).floatValue()));
			else if (key.equals("CA") || key.equals("ca"))
				ops.add(new SetAlpha(v.floatValue(), key.equals("CA")));
			else if (key.equals("BM"))
				ops.add(new BlendMode((v instanceof PdfArray && ((PdfArray) v).size() > 0 ? ((PdfArray) v).getResolved(0) : v).toString()));
			else if (key.equals("SMask"))
				ops.add(new SetSoftMask(v instanceof PdfDictionary ? new SoftMask((PdfDictionary) v, fontLoader, resources) : null));
		}
		content.add(new SetExtGState(name, ops));
	}

	protected void onPath(GeneralPath path) {
		content.add(new PathOperator(path));
	}

	protected void onPaintPath(GeneralPath path, String stopReason) throws PDFException {
		// The operands are copied because the stack is cleared after each operator.
		content.add(new PaintPath(path, stopReason, new Vector<PdfObject>(operands)));
	}

	protected void onMoveTo(double x, double y) {
		content.add(new MoveTo(x, y));
	}

	protected void onClosePath() {
		content.add(new ClosePath());
	}

	protected void onStrokePath() {
		content.add(new StrokePath());
	}

	protected void onBeginText() {
		content.add(new BeginText());
	}

	protected void onEndText() {
		content.add(new EndText());
	}

	protected void onCharacterSpacing(double spacing) {
		content.add(new CharacterSpacing(spacing));
	}

	protected void onWordSpacing(double spacing) {
		content.add(new WordSpacing(spacing));
	}

	protected void onHorizontalScale(double hScale) {
		content.add(new HorizontalScale(hScale));
	}

	protected void onTextLeading(double leading) {
		content.add(new TextLeading(leading));
	}

	protected void onTextRise(double rise) {
		content.add(new TextRise(rise));
	}

	protected void onTextRenderMode(int renderMode) {
		content.add(new TextRenderMode(renderMode));
	}

	protected void onSetFont(PDFFont fnt, String fontName) {
		content.add(new SetFont(fnt, fontName));
	}

	protected void onMoveTextPosition(double x, double y) {
		content.add(new MoveTextPosition(x, y));
	}

	protected void onTextMatrix(AffineTransform aft) {
		content.add(new TextMatrix(aft));
	}

	protected void onShowText(char[] chars) {
		content.add(new ShowText(chars, new Vector<PdfObject>(operands)));
	}

	protected void onShowTextArray(PdfArray array) {
		content.add(new ShowTextArray(array, new Vector<PdfObject>(operands)));
	}

	protected void onShowTextNextLine(char[] chars) {
		content.add(new ShowTextNextLine(chars, new Vector<PdfObject>(operands)));
	}

	protected void onShowTextWithSpacing(double wordSpace, double charSpace, char[] chars) {
		content.add(new ShowTextWithSpacing(chars, new Vector<PdfObject>(operands), wordSpace, charSpace));
	}

	protected void onCharWidth(double wx) {
		content.add(new SetCharWidth(wx));
	}

	protected void onCharWidthBox(double wx, Rectangle2D bbox) {
		content.add(new SetCharWidth(wx, bbox));
	}

	protected void onSetColorSpace(DeviceColorSpace cs, PdfObject csObj, boolean background) {
		content.add(new SetColorSpace(cs, csObj, background));
	}

	/**
	 * sc / scn / SC / SCN outside a pattern space; background is true for the fill colour,
	 * stroking true for the scn / SCN forms.
	 */
	protected void onSetColor(float[] ranges, boolean background, boolean stroking, String patternName) {
		content.add(new SetColor(ranges, background, stroking, patternName));
	}

	protected void onSetColorSpaceColor(float[] ranges, DeviceColorSpace cs, boolean background, String patternName) {
		content.add(new SetColorSpaceColor(ranges, cs, background, patternName));
	}

	protected void onSetPatternColor(PaintSource tp, float[] operands, boolean background, String patternName) {
		content.add(new SetPatternColor(tp, operands, background, patternName));
	}

	protected void onShading(Shading shading, String patternName) {
		// The operand copy keeps the shading name for writing back.
		content.add(new PaintShading(shading, patternName, new Vector<PdfObject>(operands)));
	}

	protected void onImage(RasterImage image, String filter, String name) {
		content.add(new ImageElement(image, new Vector<PdfObject>(operands), filter, name));
	}

	protected void onForm(CatalogForm form, String formName) {
		content.add(new FormXObject(form, formName, null));
	}

	protected void onInlineImage(InlineImageData inlineData, boolean stencil, String filter, String name) {
		content.add(new InlineImage(inlineData, stencil, filter, name));
	}

	protected void onMarkedContent(String tag) {
		content.add(new BeginMarkedContent(tag));
	}

	protected void onMarkedContentProperties(String tag, PdfObject properties) {
		content.add(new MarkedContentOperator(tag, properties));
	}

	protected void onEndMarkedContent() {
		content.add(new EndMarkedContent());
	}

	/**
	 * Raw streams carry operators and damaged tails back out unchanged.
	 */
	protected void onRawStream(PdfStream stream) {
		content.add(new RawStream(stream));
	}
}
