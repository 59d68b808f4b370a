/*
 * A GraphicsState that also carries an EditState; the other constructor arguments go straight to
 * GraphicsState, and getState returns the held EditState.
 */
package com.solvalio.graphics.edit;

import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;

import java.awt.geom.AffineTransform;

public class StateHolder extends GraphicsState {
	private EditState state;
	
	public StateHolder (EditState state, PdfResources resources, FontLoader loader,
			AffineTransform baseMatrix) {
		super (resources, loader, baseMatrix);
		this.state = state;
	}
	
	public EditState getState() {
		return state;
	}
}
