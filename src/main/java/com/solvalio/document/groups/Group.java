/*
 * A set of page content items that are edited as one; getItems returns them.
 */
package com.solvalio.document.groups;

import java.util.List;

/**
 * Page content items (graphics, text, images) that are edited together.
 */
public interface Group {
	public List<?> getItems();
}
