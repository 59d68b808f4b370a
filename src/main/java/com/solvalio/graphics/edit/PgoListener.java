package com.solvalio.graphics.edit;

/**
 * setLineWidth passes true and applyColor passes false.
 */
public interface PgoListener {
	/**
	 * Callback used to notify listeners that a pgo has been changed.
	 * 
	 * @param pgo
	 *            the pgo that has been changed.
	 * @param linewidthchanges
	 *            true if the line width has been changed.
	 */
	void onChange(GraphicsObject pgo, boolean linewidthchanges);
}
