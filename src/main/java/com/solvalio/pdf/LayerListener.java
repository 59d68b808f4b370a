/*
 * stateChanged reports visibility with its new value; propertyChanged covers the other properties.
 */
package com.solvalio.pdf;

/**
 * Told when a layer is shown or hidden, or when its name, default state or lock changes.
 */
public interface LayerListener {
	public void stateChanged(Layer layer, boolean visible);

	public void propertyChanged(Layer layer);
}
