package com.solvalio.pdf.annotation;

/**
 * Marks an annotation whose bounds are kept in PDF space (y up, Rect as it is) rather than
 * flipped to page space when it is read.
 */
public interface PageSpaceAnnotation {
}
