/*
 * Writes Tf with the resource name and the font's own size, and on replay sets both font and name
 * in the text state, so the size lives inside the PDFFont object.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.font.PDFFont;
import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.ContentWriter;

/**
 * Tf: the font, at its size, under its resource name.
 */
public class SetFont extends ContentOperator implements Flippable {
	private PDFFont font;
	private String fontName;

	public SetFont(PDFFont font, String fontName) {
		this.font = font;
		this.fontName = fontName;
	}

	public PDFFont getFont() {
		return font;
	}

	public void setFont(PDFFont font) {
		this.font = font;
	}

	public String getFontName() {
		return fontName;
	}

	/**
	 * The font is replaced by font.withSize with the opposite sign: a 12-point font becomes -12,
	 * and the next write emits -12.
	 */
	@Override
	public void negate() {
		font = font.withSize(-font.getSize());
	}

	@Override
	public void writeTo(ContentWriter out) {
		out.writeName(fontName);
		out.writeNumber(font.getSize());
		out.writeOperator("Tf");
	}

	@Override
	public void applyToState(GraphicsState state) {
		state.textState.font = font;
		state.textState.fontName = fontName;
	}
}
