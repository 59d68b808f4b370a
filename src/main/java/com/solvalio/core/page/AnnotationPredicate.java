/*
 * A single test on one annotation, which decides whether it passes.
 */
package com.solvalio.core.page;

import com.solvalio.pdf.annotation.AnnotationPaintable;

/**
 * Picks annotations of a page.
 */
public interface AnnotationPredicate {
	boolean accept(AnnotationPaintable annotation);
}
