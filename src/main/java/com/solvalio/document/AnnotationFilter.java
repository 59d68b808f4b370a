/*
 * A single-method test on one PdfAnnotation; callers keep the annotations it accepts.
 */
package com.solvalio.document;

import com.solvalio.pdf.annotation.PdfAnnotation;

/**
 * Chooses annotations, for example the ones to flatten.
 */
public interface AnnotationFilter {
	public boolean accept(PdfAnnotation annotation);
}
