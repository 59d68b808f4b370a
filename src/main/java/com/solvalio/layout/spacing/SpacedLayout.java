/*
 * Extends a layout manager with read and write access to its horizontal and vertical gaps.
 */
package com.solvalio.layout.spacing;

import java.awt.LayoutManager;

/**
 * A layout that leaves gaps around and between the components it places.
 */
public interface SpacedLayout extends LayoutManager {
	int getHorizontalGap();

	void setHorizontalGap(int gap);

	int getVerticalGap();

	void setVerticalGap(int gap);
}
