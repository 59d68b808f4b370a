package com.solvalio.graphics.edit;

import com.solvalio.pdf.content.ResourceContext;
import com.solvalio.pdf.content.operators.ContentResources;
import com.solvalio.pdf.content.state.StateBase;

import java.awt.geom.AffineTransform;

/**
 * Graphics state that also carries the EditState given to its constructor. getState returns that
 * same reference.
 */
public class StateHolder extends StateBase {
	private EditState state;
	
	public StateHolder (EditState state, ContentResources resources, ResourceContext loader,
			AffineTransform baseMatrix) {
		super (resources, loader, baseMatrix);
		this.state = state;
	}
	
	public EditState getState() {
		return state;
	}
}
