/*
 * Holds the text parameters and the two text matrices that text operators update while content is
 * walked, and also acts as an operator that writes and applies those parameters. BeginText calls
 * beginText, setMatrix replaces both matrices, and moveLine and nextLine shift the line matrix and
 * then reset the text matrix to it. applyToState installs a copy of this object in the graphics
 * state but keeps the state's existing matrix objects, so a parameter change inside a text object
 * does not move the text position.
 */
package com.solvalio.pdf.content;

import com.solvalio.font.PDFFont;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.ContentWriter;

import java.awt.geom.AffineTransform;

/**
 * The text state of a graphics state: spacing, scaling, leading, rise, render mode, font, and the
 * text and line matrices of the current text object. As an operator it writes its parameters
 * (Tc, Tw, Tz, TL, Ts, Tr and Tf when the font has a resource name) and sets them in a state.
 * It is also the state that fonts measure text with.
 */
public class TextState extends ContentOperator {
	public double charSpacing;
	public double wordSpacing;
	public double leading;
	public double rise;
	/**
	 * The Tz operand: 100 is normal width.
	 */
	public double horizontalScale = 100;
	/**
	 * horizontalScale / 100.
	 */
	public double scale = 1;
	/**
	 * Values 0 to 7 select combinations of fill, stroke and clip, as decoded by isFill, isStroke
	 * and isClip; any other value makes all three false.
	 */
	public int renderMode;
	/**
	 * The font at its size, or null before Tf.
	 */
	public PDFFont font;
	/**
	 * The resource name of the font.
	 */
	public String fontName;

	/**
	 * This object owns both matrices; copy gives each copy its own, but applyToState makes the new
	 * state share them with the old one.
	 */
	private AffineTransform textMatrix = new AffineTransform();
	private AffineTransform lineMatrix = new AffineTransform();

	public AffineTransform getTextMatrix() {
		return textMatrix;
	}

	public AffineTransform getLineMatrix() {
		return lineMatrix;
	}

	public void setHorizontalScale(double tz) {
		horizontalScale = tz;
		// Set the scale through this setter so both fields stay in step: 50 gives scale 0.5.
		scale = tz / 100;
	}

	/**
	 * Starts a text object: both matrices become the identity.
	 */
	public void beginText() {
		textMatrix.setToIdentity();
		lineMatrix.setToIdentity();
	}

	/**
	 * Sets both matrices (Tm).
	 */
	public void setMatrix(AffineTransform m) {
		textMatrix.setTransform(m);
		lineMatrix.setTransform(m);
	}

	/**
	 * Moves to the start of the next line, offset by tx, ty from the start of this one (Td).
	 */
	public void moveLine(double tx, double ty) {
		// translate works in the line matrix's own space, so a scaled matrix also scales the
		// offset; the text matrix then restarts at the new line start.
		lineMatrix.translate(tx, ty);
		textMatrix.setTransform(lineMatrix);
	}

	/**
	 * Moves down by the leading (T*).
	 */
	public void nextLine() {
		// With leading 14 this is moveLine(0, -14), one line down.
		moveLine(0, -leading);
	}

	public boolean isFill() {
		return renderMode == 0 || renderMode == 2 || renderMode == 4 || renderMode == 6;
	}

	public boolean isStroke() {
		return renderMode == 1 || renderMode == 2 || renderMode == 5 || renderMode == 6;
	}

	public boolean isClip() {
		return renderMode >= 4 && renderMode <= 7;
	}

	@Override
	public TextState copy() {
		// super.copy is shallow, so without the next two lines the copies would share their
		// matrices and move each other.
		TextState t = (TextState) super.copy();
		t.textMatrix = new AffineTransform(textMatrix);
		t.lineMatrix = new AffineTransform(lineMatrix);
		return t;
	}

	@Override
	public void writeTo(ContentWriter out) {
		out.writeNumber(charSpacing);
		out.writeOperator("Tc");
		out.writeNumber(wordSpacing);
		out.writeOperator("Tw");
		out.writeNumber(horizontalScale);
		out.writeOperator("Tz");
		out.writeNumber(leading);
		out.writeOperator("TL");
		out.writeNumber(rise);
		out.writeOperator("Ts");
		out.writeNumber(renderMode);
		out.writeOperator("Tr");
		// A font with no resource name writes no Tf.
		if (font != null && fontName != null) {
			out.writeName(fontName);
			out.writeNumber(font.getSize());
			out.writeOperator("Tf");
		}
	}

	/**
	 * Sets these parameters in the state; the state keeps its text and line matrices.
	 */
	@Override
	public void applyToState(GraphicsState state) {
		TextState t = copy();
		// Keeps the position inside a running text object, which a parameter change must not
		// reset.
		t.textMatrix = state.textState.textMatrix;
		t.lineMatrix = state.textState.lineMatrix;
		state.textState = t;
	}
}
