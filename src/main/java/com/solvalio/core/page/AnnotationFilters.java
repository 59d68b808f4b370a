/*
 * Holds one shared, stateless predicate that accepts exactly the hidden annotations, so every call
 * to defaultFilter returns that same instance.
 */
package com.solvalio.core.page;

import com.solvalio.pdf.annotation.AnnotationPaintable;

/**
 * Ready-made annotation predicates.
 */
public class AnnotationFilters {
	private static final AnnotationPredicate HIDDEN = new AnnotationPredicate() {
		public boolean accept(AnnotationPaintable annotation) {
			return annotation.isHidden();
		}
	};

	private AnnotationFilters() {
	}

	/**
	 * Accepts the annotations flagged hidden, which a viewer never shows.
	 */
	public static AnnotationPredicate defaultFilter() {
		return HIDDEN;
	}
}
