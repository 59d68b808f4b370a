/*
 * Wraps one text-showing operator from a page's shared operator list as an editable graphic
 * object. The constructor captures the graphics state as the operator sees it. The shape is then
 * found by running the font over the shown codes and mapping an ascent-to-descent box through the
 * text matrix and the CTM. Edits to render mode, position and redaction insert operators around
 * the wrapped one or replace it, then update the stored state, bounds and listeners.
 */
package com.solvalio.graphics.edit;

import com.solvalio.core.undo.Undoable;
import com.solvalio.document.Page;
import com.solvalio.font.GlyphRun;
import com.solvalio.font.PDFFont;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.content.operators.BeginText;
import com.solvalio.pdf.content.operators.CharacterSpacing;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.MoveTextPosition;
import com.solvalio.pdf.content.operators.ShowText;
import com.solvalio.pdf.content.operators.ShowTextArray;
import com.solvalio.pdf.content.operators.ShowTextNextLine;
import com.solvalio.pdf.content.operators.ShowTextWithSpacing;
import com.solvalio.pdf.content.operators.TextMatrix;
import com.solvalio.pdf.content.operators.TextRenderMode;
import com.solvalio.pdf.content.operators.WordSpacing;
import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.RealNumber;
import com.solvalio.util.Diagnostics;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Vector;

/**
 * Text shown by one operator (Tj, TJ, ' or ").
 */
public class TextPgo extends StrokeFillPgo {
	/**
	 * Redact replaces this with a new TJ, so its index in the operator list is looked up again on
	 * each edit rather than stored.
	 */
	protected ShowTextArray element;

	public TextPgo(ShowTextArray element, GraphicsState g, RenderContext resources, List<ContentOperator> content,
			Vector<GraphicsObject> pgos, PgoListener listener) {
		super(g, resources, content, pgos, listener);
		this.element = element;
		// the state is taken before the operator; ' and " move to the next line first
		element.beginShow(graphicsState);
		// The bounds depend on the font and matrices that beginShow sets, so this has to come
		// after it.
		updateBounds();
	}

	/**
	 * Text space at the font size (before horizontal scaling) to display space.
	 */
	private AffineTransform textToDevice() {
		TextState ts = graphicsState.textState;
		// Concatenation applies the rightmost matrix first: a text-space point is scaled
		// horizontally and lifted by the rise, then mapped by the text matrix, then by the CTM.
		AffineTransform t = new AffineTransform(graphicsState.ctm);
		t.concatenate(ts.getTextMatrix());
		t.concatenate(new AffineTransform(ts.scale, 0, 0, 1, 0, ts.rise));
		return t;
	}

	private GlyphRun run(char[] chars) {
		TextState ts = graphicsState.textState;
		// A null chars argument falls back to the operator's TJ array, so the run covers the whole
		// array.
		return chars != null ? ts.font.getGlyphRun(ts, null, chars) : ts.font.getGlyphRun(ts, null, element.getArray());
	}

	@Override
	protected Shape computeShape() {
		TextState ts = graphicsState.textState;
		// Without a font no glyph widths are known, so the shape is an empty rectangle at the
		// origin.
		if (ts.font == null)
			return new Rectangle2D.Double();
		double advance = run(element.getChars()).getAdvance();
		return textToDevice().createTransformedShape(box(ts.font, 0, advance));
	}

	private static Rectangle2D box(PDFFont font, double x, double width) {
		double a = font.getAscent(), d = font.getDescent();
		// Taking min and abs keeps the rectangle valid when the width is negative or the descent
		// lies above the ascent; for example, x 5 with width -3 gives x 2 and width 3.
		return new Rectangle2D.Double(Math.min(x, x + width), Math.min(a, d), Math.abs(width), Math.abs(a - d));
	}

	@Override
	protected int insertionPoint() {
		// Walks back to the BT that opens this operator's text object. It returns -1 when no BT
		// comes before it, or when the operator is gone, because indexOf then gives -1 and the
		// loop never runs.
		for (int i = operators.indexOf(element); i >= 0; i--) {
			if (operators.get(i) instanceof BeginText)
				return i;
		}
		return -1;
	}

	@Override
	public ContentOperator getOperator() {
		return element;
	}

	/**
	 * The codes shown, one char per byte.
	 */
	@Override
	public Object getValue() {
		if (element.getChars() != null)
			return new String(element.getChars());
		// For a TJ array only the strings count; the positioning numbers are skipped.
		StringBuilder sb = new StringBuilder();
		PdfArray a = element.getArray();
		for (int i = 0; i < a.size(); i++) {
			if (a.get(i) instanceof PdfByteString)
				sb.append(new String(((PdfByteString) a.get(i)).getChars()));
		}
		return sb.toString();
	}

	@Override
	public boolean hasFill() {
		return graphicsState.textState.isFill();
	}

	@Override
	public boolean hasStroke() {
		return graphicsState.textState.isStroke();
	}

	@Override
	public void setFilled(boolean filled, Vector<Undoable> undo) {
		setMode(filled, hasStroke(), undo);
	}

	@Override
	public void setStroked(boolean stroked, Vector<Undoable> undo) {
		setMode(hasFill(), stroked, undo);
	}

	private void setMode(boolean fill, boolean stroke, Vector<Undoable> undo) {
		int old = graphicsState.textState.renderMode;
		// Maps fill and stroke to modes 0 to 3 (both 2, fill 0, stroke 1, neither 3) and keeps the
		// clip bit: old mode 5 with fill and stroke gives 2 + 4 = 6.
		int mode = (fill ? (stroke ? 2 : 0) : stroke ? 1 : 3) + (old >= 4 ? 4 : 0);
		int i = operators.indexOf(element);
		// Inserting after the operator first keeps i pointing at it. The second insert at i puts
		// the new mode before it, and the old mode restored after it leaves later text as it was.
		PgoSupport.insert(operators, i + 1, new TextRenderMode(old), undo);
		PgoSupport.insert(operators, i, new TextRenderMode(mode), undo);
		graphicsState.textState.renderMode = mode;
		notifyListeners(false, undo);
	}

	/**
	 * Moves the text: the text matrix is set before the operator and set back after it, to the
	 * line matrix and then, by a TJ number, to the end of the string, so later line moves keep
	 * their place.
	 */
	@Override
	public void moveBy(double dx, double dy, Vector<Undoable> undo) {
		AffineTransform t = translationFor(dx, dy);
		if (t == null || graphicsState.textState.font == null)
			return;
		TextState ts = graphicsState.textState;
		AffineTransform after = new AffineTransform(ts.getTextMatrix());
		// This is where the operator would leave the text matrix, at its advance scaled
		// horizontally; the restore after it has to reach this same point.
		after.translate(run(element.getChars()).getAdvance() * ts.scale, 0);
		AffineTransform moved = new AffineTransform(t);
		moved.concatenate(ts.getTextMatrix());
		AffineTransform set = new AffineTransform(moved);
		if (element instanceof ShowTextNextLine)
			set.translate(0, ts.leading); // ' and " move down a line from the matrix set
		double shift;
		try {
			// The end point is expressed in line-matrix space; its x is how far along the line the
			// restored position must be.
			shift = ts.getLineMatrix().inverseTransform(new Point2D.Double(after.getTranslateX(), after.getTranslateY()), null).getX();
		} catch (NoninvertibleTransformException e) {
			Diagnostics.log(e);
			return;
		}
		PdfArray toEnd = new PdfArray();
		// A TJ number n moves the text by -n/1000 times the size times the scale, so this moves it
		// by exactly shift: shift 20, size 10 and scale 1 give -2000.
		toEnd.add(new RealNumber(-shift * 1000 / (ts.font.getSize() * ts.scale)));
		int i = operators.indexOf(element);
		// Both of these go in at i + 1, and the insert at i follows, so the final order is
		// Tm(set), operator, Tm(line matrix), TJ. Tm also resets the line matrix, and the TJ then
		// carries the text matrix on to the string's end.
		PgoSupport.insert(operators, i + 1, new ShowTextArray(toEnd, null), undo);
		PgoSupport.insert(operators, i + 1, new TextMatrix(ts.getLineMatrix()), undo);
		PgoSupport.insert(operators, i, new TextMatrix(set), undo);
		graphicsState.textState.setMatrix(moved);
		updateBounds();
		notifyListeners(false, undo);
	}

	@Override
	public void applyAll(Vector<Undoable> undo) {
		insertPath(undo);
	}

	@Override
	public void setColor(Color c, Page page) {
		Vector<Undoable> undo = new Vector<Undoable>();
		// The fill colour is also set when the mode neither fills nor strokes, so invisible or
		// clip-only text still gets a colour.
		if (hasFill() || !hasStroke())
			applyColor(c, true, undo);
		if (hasStroke())
			applyColor(c, false, undo);
	}

	@Override
	public void updateIndex(int index, Vector<Undoable> undo) {
		PgoSupport.move(operators, element, index, undo);
	}

	/**
	 * Takes the glyphs that meet the area (display space) out of the text: the operator becomes
	 * a TJ whose numbers keep the place of the glyphs removed.
	 */
	@Override
	public void redact(Shape area) {
		TextState ts = graphicsState.textState;
		int index = operators.indexOf(element);
		if (ts.font == null || index < 0)
			return;
		PdfArray source = element.getArray();
		if (source == null) {
			source = new PdfArray();
			source.add(PdfByteString.fromBytes(bytes(element.getChars())));
		}
		AffineTransform toDevice = textToDevice();
		double size = ts.font.getSize();
		PdfArray result = new PdfArray();
		double offset = 0;
		boolean changed = false;
		// offset tracks the text-space x where the current item starts, in the same units as the
		// glyph positions.
		for (int i = 0; i < source.size(); i++) {
			PdfObject item = source.get(i);
			if (!(item instanceof PdfByteString)) {
				result.add(item);
				// A TJ number n shifts later glyphs by -n/1000 times the font size; horizontal
				// scaling is left to textToDevice.
				offset -= item.doubleValue() / 1000 * size;
				continue;
			}
			byte[] b = ((PdfByteString) item).getBytes();
			GlyphRun run = run(PdfByteString.toChars(b));
			List<GlyphRun.Glyph> glyphs = run.getGlyphs();
			// Gives the bytes per glyph when the string splits evenly: 4 bytes for 2 glyphs gives
			// 2, while 3 bytes for 2 glyphs falls back to 1.
			int per = glyphs.isEmpty() || b.length % glyphs.size() != 0 ? 1 : b.length / glyphs.size();
			java.io.ByteArrayOutputStream kept = new java.io.ByteArrayOutputStream();
			double gap = 0;
			for (int g = 0; g < glyphs.size(); g++) {
				GlyphRun.Glyph glyph = glyphs.get(g);
				// A glyph spans to the next glyph's x, and the last one spans to the run's
				// advance, so any spacing after a glyph is removed along with it.
				double next = g + 1 < glyphs.size() ? glyphs.get(g + 1).x : run.getAdvance();
				Shape box = toDevice.createTransformedShape(box(ts.font, offset + glyph.x, next - glyph.x));
				if (area.intersects(box.getBounds2D())) {
					gap += next - glyph.x;
					changed = true;
				} else {
					// A kept glyph that follows removed ones first flushes the kept bytes and adds
					// a number for the gap; a removed width of 6 at size 12 becomes -500.
					if (gap != 0) {
						addString(result, kept);
						result.add(new RealNumber(-gap * 1000 / size));
						gap = 0;
					}
					kept.write(b, Math.min(g * per, b.length), Math.min(per, b.length - g * per));
				}
			}
			addString(result, kept);
			if (gap != 0)
				result.add(new RealNumber(-gap * 1000 / size));
			offset += run.getAdvance();
		}
		// When nothing met the area, the operator and the list stay as they were.
		if (!changed)
			return;
		operators.remove(index);
		ShowTextArray replacement = new ShowTextArray(result, null);
		operators.add(index, replacement);
		// A TJ does not move to the next line, so for ' a Td of minus the leading goes before it,
		// and for " so do the Tc and Tw it would have set. Each add at index pushes the earlier
		// ones back, which gives Tw, Tc, Td, TJ.
		if (element instanceof ShowTextNextLine) {
			operators.add(index, new MoveTextPosition(0, -graphicsState.textState.leading));
			if (element instanceof ShowTextWithSpacing) {
				operators.add(index, new CharacterSpacing(ts.charSpacing));
				operators.add(index, new WordSpacing(ts.wordSpacing));
			}
		}
		element = replacement;
		updateBounds();
	}

	private static void addString(PdfArray result, java.io.ByteArrayOutputStream kept) {
		// An empty buffer adds no string; the buffer is reset either way for the next segment.
		if (kept.size() > 0)
			result.add(PdfByteString.fromBytes(kept.toByteArray()));
		kept.reset();
	}

	private static byte[] bytes(char[] chars) {
		// Keeps only the low eight bits of each char.
		byte[] b = new byte[chars.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) chars[i];
		return b;
	}
}
