/*
 * Selects a colour space for filling or stroking: it writes the operand exactly as parsed followed
 * by cs or CS, and on replay installs a fresh ColorState for the space with components from its
 * getDefaultDecode.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.operators.processing.ColorState;
import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.PdfObject;

/**
 * cs (fill) / CS (stroke): the colour space; the colour becomes the space's initial colour.
 */
public class SetColorSpace extends ContentOperator implements ColorSetting {
	private DeviceColorSpace colorSpace;
	private PdfObject operand;
	private boolean fill;

	/**
	 * @param operand
	 *            the colour space as written (a name)
	 */
	public SetColorSpace(DeviceColorSpace colorSpace, PdfObject operand, boolean fill) {
		this.colorSpace = colorSpace;
		this.operand = operand;
		this.fill = fill;
	}

	@Override
	public boolean isStroke() {
		return !fill;
	}

	@Override
	public void writeTo(ContentWriter out) throws PDFException {
		out.writeObject(operand);
		out.writeOperator(fill ? "cs" : "CS");
	}

	@Override
	public void applyToState(GraphicsState state) {
		// With no resolved space the state is left unchanged, though the operator is still written
		// back from its operand.
		if (colorSpace == null)
			return;
		if (fill) {
			state.fillColor = new ColorState(colorSpace);
			state.fillComponents = colorSpace.getDefaultDecode();
		} else {
			state.strokeColor = new ColorState(colorSpace);
			state.strokeComponents = colorSpace.getDefaultDecode();
		}
	}
}
