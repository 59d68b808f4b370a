/*
 * An optional content group: name, visibility, default state and lock, plus registration of the
 * LayerListener that hears about changes to them.
 */
package com.solvalio.pdf;

/**
 * A layer (optional content group) of a document.
 */
public abstract class Layer {
	public abstract String getName();

	public abstract void setName(String name);

	public abstract boolean isVisible();

	public abstract void setVisible(boolean visible);

	/**
	 * 1 when the layer is on by default, 0 when it is off.
	 */
	public abstract int getDefaultState();

	/**
	 * Takes the same values that getDefaultState returns: 1 for on, 0 for off.
	 */
	public abstract void setDefaultState(int state);

	public abstract boolean isLocked();

	public abstract void setLocked(boolean locked);

	public abstract void addLayerListener(LayerListener listener);

	public abstract void removeLayerListener(LayerListener listener);
}
