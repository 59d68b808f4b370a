/*
 * Supplies the point where a drag handle sits, as an x, y pair in its parent.
 */
package com.solvalio.pdf.annotation;

/**
 * What a drag handle is attached to: it gives the handle's position (x, y) in its parent.
 */
public interface HandleAnchor {
	double[] getHandlePosition();
}
